/*
 * Drives an email schedule from the editor screens through to delivery over SMTP. Before each test
 * a new temp text file is written, and it is deleted afterwards; that file is the attachment,
 * added either through the chooser (by way of a PhoneProvider file row) or set directly on a
 * stored DataSource. The first two tests check what Save writes to row 1 of db. The third sends
 * through a local GreenMail server, using the calllooper.smtp.* system properties, and checks the
 * delivered message and the notification.
 */
package com.melvotor.calllooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import host.PhoneProvider;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

public class EmailTest extends AppScreens {

	private File attachment;

	@Before
	public void attachment() throws Exception {
		// A new temp name each run, so the tests compare against attachment.getPath() rather than
		// a fixed path.
		attachment = File.createTempFile("report", ".txt");
		// The SMTP test reads this text back as the second body part, so the two strings must
		// match.
		Files.write(attachment.toPath(), "quarterly figures".getBytes("UTF-8"));
	}

	@After
	public void removeAttachment() {
		// The file has to exist for the whole test, because the saved attach value and the SMTP
		// send both point at it.
		attachment.delete();
	}

	@Test
	public void schedulesAnEmailFromAFirstSenderAddedOnAFreshInstall() throws Exception {
		PhoneProvider phone = PhoneProvider.install();
		// The contact picker later returns this URI, and Bob's address is appended to To.
		Uri bob = phone.addEmail(phone.addContact("Bob", null), "bob@example.com");
		// The attachment chooser returns this row, which carries the temp file's path.
		Uri report = phone.addFile(attachment.getPath());
		HomeActivity home = home();

		// Each refused address asks again, in the same editor.
		ActivityGroup editor = openEditor(home, R.id.rbEmail);
		// Each pair is an address the sender prompt refuses and the toast it shows.
		String[][] refused = { { "me@example.org", "Please enter either yahoo or gmail address" },
				{ "sender@gmail", "Please enter valid email address" } };
		// After each refusal the prompt is still showing, so the next answer goes into the same
		// dialog.
		for (String[] sender : refused) {
			answer(R.id.etUsername, sender[0]);
			assertEquals(sender[1], ShadowToast.getTextOfLatestToast());
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}
		// No refused address reached the sender table.
		assertTrue(new EmailDatabaseHandler(context).getAllEmails().isEmpty());

		// An accepted address becomes the From text and is the only stored sender.
		answer(R.id.etUsername, "sender@gmail.com");
		// The schedule screen is the editor's embedded activity under the id Tab1.
		ScheduleEmailActivity schedule = (ScheduleEmailActivity) editor.getLocalActivityManager().getActivity("Tab1");
		assertEquals("sender@gmail.com", ((TextView) schedule.findViewById(R.id.emailFrom)).getText().toString());
		assertEquals(Arrays.asList("sender@gmail.com"), new EmailDatabaseHandler(context).getAllEmails());
		((EditText) schedule.findViewById(R.id.etPassword)).setText("secret");
		EditText to = schedule.findViewById(R.id.etTo);
		to.setText("ann@example.com");
		((EditText) schedule.findViewById(R.id.etCc)).setText("carl@example.com");

		// A touch 5 px from the left edge starts nothing, and one 5 px from the right edge opens
		// the contact picker.
		touch(to, 5);
		assertNull(shadowOf(schedule).getNextStartedActivity());
		touch(to, to.getWidth() - 5);
		// The picked address is joined after the typed one with a comma and no space.
		shadowOf(schedule).receiveResult(shadowOf(schedule).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(bob));
		assertEquals("ann@example.com,bob@example.com", to.getText().toString());
		// Day 10, month 6 and 08:00 are saved as "10-06-YEAR 08:00".
		setDate(schedule, R.id.bSetDate, YEAR, 6, 10);
		setTime(schedule, R.id.bSetTime, 8, 0);

		// The second tab holds the subject, the body and the attach button.
		EmailDetailActivity detail = tab(editor, 1);
		((EditText) detail.findViewById(R.id.etSubject)).setText("Figures");
		((EditText) detail.findViewById(R.id.etBody)).setText("Attached.");
		detail.findViewById(R.id.bAttach).performClick();
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(report));

		// On this fresh install, Save creates the schedule with id 1.
		editor.findViewById(R.id.bSave).performClick();
		DataSource saved = db.getDataFromId(1);
		assertEquals("Place Email", saved.getAction());
		assertEquals("sender@gmail.com", saved.getEmail_from());
		assertEquals("secret", saved.getEmail_password());
		assertEquals("ann@example.com,bob@example.com", saved.getEmail_to());
		assertEquals("carl@example.com", saved.getEmail_cc());
		assertEquals("Figures", saved.getEmail_subject());
		assertEquals("Attached.", saved.getEmail_body());
		// The attach value ends in a comma, even for a single file.
		assertEquals(attachment.getPath() + ",", saved.getEmail_attach());
		assertEquals("10-06-" + YEAR + " 08:00", saved.getDatetime());
		// Saving arms exactly one CallAlarmReceiver alarm.
		assertEquals(1, alarms(CallAlarmReceiver.class).size());
	}

	@Test
	public void editingKeepsTheStoredSenderAndAFileWithoutAPathIsNotAttached() throws Exception {
		// A file row with no path; choosing it must leave the attach list as it was.
		Uri noPath = PhoneProvider.install().addFile(null);
		EmailDatabaseHandler senders = new EmailDatabaseHandler(context);
		// Two senders are stored, and the edited row must keep its own sender, the first.
		senders.insertRow("first@gmail.com");
		senders.insertRow("second@gmail.com");
		DataSource mail = row("Place Email", "", "10-06-" + YEAR + " 08:00", "deactivated");
		mail.setEmail_from("first@gmail.com");
		mail.setEmail_password("secret");
		mail.setEmail_to("ann@example.com");
		mail.setEmail_attach(attachment.getPath() + ",");
		arm(mail);
		HomeActivity home = home();

		// List row 0 is the stored schedule with id 1.
		ActivityGroup editor = editRow(home, home.findViewById(R.id.lvSchedules), 0);
		ScheduleEmailActivity schedule = tab(editor, 0);
		assertEquals("first@gmail.com", ((TextView) schedule.findViewById(R.id.emailFrom)).getText().toString());
		EmailDetailActivity detail = tab(editor, 1);
		detail.findViewById(R.id.bAttach).performClick();
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(noPath));
		editor.findViewById(R.id.bSave).performClick();

		// Save updates id 1 in place, keeping the sender and the single stored attachment.
		DataSource saved = db.getDataFromId(1);
		assertEquals("first@gmail.com", saved.getEmail_from());
		assertEquals(attachment.getPath() + ",", saved.getEmail_attach());
	}

	/**
	 * Sends only an ACTION_UP at x, half way down the field, with no preceding down; the field's
	 * touch handling must act on that up event alone.
	 */
	private static void touch(EditText field, int x) {
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, field.getHeight() / 2f, 0));
	}

	@Test
	public void aScheduledEmailGoesOutOverSmtpOnlyWithTheRightPassword() throws Exception {
		// The port is read back from the running server and not assumed.
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
		smtp.start();
		// Only this login and password are accepted, so the later "wrong" password is refused.
		smtp.setUser("sender@gmail.com", "sender@gmail.com", "secret");
		// These send to the local server without SSL, and they are cleared in finally so later
		// tests don't inherit them.
		System.setProperty("calllooper.smtp.host", "localhost");
		System.setProperty("calllooper.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
		System.setProperty("calllooper.smtp.ssl", "false");
		// AsyncTask work runs on the calling thread, so the send finishes before fire returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			DataSource mail = row("Place Email", "", at(3600000), "deactivated");
			mail.setEmail_from("sender@gmail.com");
			mail.setEmail_password("secret");
			mail.setEmail_to("ann@example.com");
			mail.setEmail_cc("carl@example.com");
			mail.setEmail_bcc("dora@example.com");
			mail.setEmail_subject("Figures");
			mail.setEmail_body("Attached.");
			mail.setEmail_attach(attachment.getPath() + ",");
			fire(alarm(CallAlarmReceiver.class, arm(mail)));

			MimeMessage[] received = smtp.getReceivedMessages();
			// GreenMail keeps one copy per recipient, so To, Cc and Bcc make three.
			assertEquals(3, received.length);
			MimeMessage message = received[0];
			assertEquals("Figures", message.getSubject());
			assertEquals("sender@gmail.com", message.getFrom()[0].toString());
			assertEquals("ann@example.com", message.getRecipients(Message.RecipientType.TO)[0].toString());
			assertEquals("carl@example.com", message.getRecipients(Message.RecipientType.CC)[0].toString());
			// Part 0 is the body text and part 1 is the file, named by its base name.
			Multipart parts = (Multipart) message.getContent();
			assertEquals("Attached.", parts.getBodyPart(0).getContent());
			assertEquals(attachment.getName(), parts.getBodyPart(1).getFileName());
			assertEquals("quarterly figures", parts.getBodyPart(1).getContent());
			assertEquals("Schedule: Place Email: sender@gmail.com", notification());

			// Cleared, so the zero count below shows that the failed send posted nothing.
			notifications.cancelAll();
			mail.setEmail_password("wrong");
			fire(alarm(CallAlarmReceiver.class, arm(mail)));
			// Still three: the refused login delivered nothing.
			assertEquals(3, smtp.getReceivedMessages().length);
			assertEquals(0, notifications.getActiveNotifications().length);
		} finally {
			// Stopped in finally, so a failed assertion doesn't leave the port in use.
			smtp.stop();
			System.clearProperty("calllooper.smtp.host");
			System.clearProperty("calllooper.smtp.port");
			System.clearProperty("calllooper.smtp.ssl");
		}
	}
}
