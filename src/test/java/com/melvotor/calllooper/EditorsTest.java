/*
 * Drives the schedule editors end to end, as a user would. Each test opens an editor from the home
 * screen, fills in its tabs and saves, then checks both the stored DataSource row and the alarms
 * set for it. Each test starts from a fresh database, so the first saved row has id 1, later rows
 * follow in insertion order, and that is also their order in the home list. Other tests cover
 * editing stored rows, refused saves, the rules for repeats and pre-alarms, and the pre-alarm
 * broadcast itself, using Robolectric's media player and vibrator shadows.
 */
package com.melvotor.calllooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.PhoneProvider;

public class EditorsTest extends AppScreens {

	/**
	 * Prefix of every stored datetime on the test date, June 10 of next year; the time is appended
	 * to it.
	 */
	private static final String JUNE_10 = "10-06-" + YEAR + " ";
	/**
	 * The sound the picker returns in these tests; the pre-alarm test registers it with
	 * ShadowMediaPlayer.
	 */
	private static final Uri SOUND = Uri.parse("content://media/internal/audio/media/7");

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static void setProgress(Activity screen, int id, int progress) {
		((SeekBar) screen.findViewById(id)).setProgress(progress);
	}

	@Test
	public void schedulesACall() throws Exception {
		// The returned uri is what the contact picker's result carries below.
		Uri ann = PhoneProvider.install().addContact("Ann", "555-0101");
		ActivityGroup editor = openEditor(home(), R.id.rbCall);

		// Tab 0 of every editor is its schedule screen, which holds the number, date, time and
		// occurrence.
		ScheduleCallActivity schedule = tab(editor, 0);
		schedule.findViewById(R.id.bContact).performClick();
		// Answers the activity the contact button started with Ann's uri; the number shown is read
		// from her contact.
		shadowOf(schedule).receiveResult(shadowOf(schedule).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(ann));
		assertEquals("555-0101", text(schedule, R.id.tvCallDetail));
		setDate(schedule, R.id.bSetDate, YEAR, 6, 10);
		setTime(schedule, R.id.bSetTime, 14, 30);
		assertEquals(JUNE_10 + "14:30", text(schedule, R.id.tvWhenDetail));
		setName(schedule, "Dentist");
		chooseOccurrence(schedule, R.id.rbDay);
		// The bar counts from 0 while the count starts higher: progress 3 shows 5, and 5 is saved.
		setProgress(schedule, R.id.skRepeat, 3);
		assertEquals("Do It 5 times", text(schedule, R.id.tvRepeat));

		EndCallActivity hangup = tab(editor, 1);
		setProgress(hangup, R.id.skHangup, 20);
		hangup.findViewById(R.id.ckSpeaker).performClick();
		setProgress(hangup, R.id.skCallVolume, 3);
		// The hang-up delay stays in seconds: the bar's 20 is both shown and stored.
		assertEquals("Hang up after ringing for 20 seconds", text(hangup, R.id.tvHangup));

		AlarmCallActivity alarm = tab(editor, 2);
		// Five minutes on the bar is stored as 300 seconds and puts the pre-alarm 300000 ms before
		// the call.
		setProgress(alarm, R.id.skAlarm, 5);
		alarm.findViewById(R.id.ckVibrate).performClick();
		alarm.findViewById(R.id.bAlarmSound).performClick();
		Intent picker = shadowOf(alarm).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		shadowOf(alarm).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, SOUND));

		// Saving finishes the editor, and this first row in the database gets id 1.
		editor.findViewById(R.id.bSave).performClick();
		assertTrue(editor.isFinishing());
		DataSource saved = db.getDataFromId(1);
		assertEquals("Place Call", saved.getAction());
		assertEquals("555-0101", saved.getPhnumber());
		assertEquals(JUNE_10 + "14:30", saved.getDatetime());
		assertEquals("Dentist", saved.getName());
		assertEquals("Every Day", saved.getOccurrence());
		// Every Day stores its interval in milliseconds: 24 x 60 x 60 x 1000 is 86400000, which
		// the repeating call alarm also uses.
		assertEquals(86400000L, (long) saved.getDelay());
		assertEquals(5, saved.getRepeat());
		assertEquals(5, saved.getSetRepeat());
		assertEquals(20, saved.getHangup());
		assertEquals(1, saved.getSpeaker());
		assertEquals(3, saved.getCallVolume());
		assertEquals(300, saved.getAlarm());
		assertEquals(SOUND.toString(), saved.getAlarmuri());
		assertEquals(1, saved.getVibrate());
		assertEquals("active", saved.getStatus());

		// The call alarm goes through CallAlarmReceiver at the chosen moment and carries the row
		// id in its "data" extra.
		ScheduledAlarm call = alarms(CallAlarmReceiver.class).get(0);
		assertEquals(millis(JUNE_10 + "14:30"), call.triggerAtTime);
		assertEquals(86400000L, call.interval);
		assertEquals(1, shadowOf(call.operation).getSavedIntent().getIntExtra("data", 0));
		assertEquals(millis(JUNE_10 + "14:30") - 300000, alarms(AlarmReceiver.class).get(0).triggerAtTime);
	}

	@Test
	public void schedulesAnSms() throws Exception {
		ActivityGroup editor = openEditor(home(), R.id.rbSms);

		ScheduleSMSActivity schedule = tab(editor, 0);
		schedule.findViewById(R.id.bEditNumber).performClick();
		answer(R.id.etEditNumber, "5550102");
		assertEquals("5550102", text(schedule, R.id.tvCallDetail));
		setDate(schedule, R.id.bSetDate, YEAR, 6, 10);
		setTime(schedule, R.id.bSetTime, 9, 5);

		SmsDialog message = tab(editor, 1);
		((EditText) message.findViewById(R.id.etMessageArea)).setText("Running late");
		// "Running late" has 12 characters and fits in one message.
		assertEquals("12", text(message, R.id.messagecharcount));
		assertEquals("1", text(message, R.id.messagecount));

		editor.findViewById(R.id.bSave).performClick();
		DataSource saved = db.getDataFromId(1);
		assertEquals("Send SMS", saved.getAction());
		assertEquals("5550102", saved.getPhnumber());
		assertEquals("Running late", saved.getSms());
		assertEquals(JUNE_10 + "09:05", saved.getDatetime());
		assertEquals("Only Once", saved.getOccurrence());
		assertEquals(millis(JUNE_10 + "09:05"), alarms(CallAlarmReceiver.class).get(0).triggerAtTime);
		// The pre-alarm was left at 0, so no AlarmReceiver alarm exists for this SMS.
		assertEquals(0, alarms(AlarmReceiver.class).size());
	}

	@Test
	public void schedulesCallBlockingWithABlockListAndAReply() throws Exception {
		Uri ann = PhoneProvider.install().addContact("Ann", "555-0101");
		ActivityGroup editor = openEditor(home(), R.id.rbBlock);

		ScheduleBlockActivity schedule = tab(editor, 0);
		setDate(schedule, R.id.bStartDate, YEAR, 6, 10);
		// Both ends fall on the same day, so the block window runs from 22:00 to 23:30.
		setTime(schedule, R.id.bStartTime, 22, 0);
		setDate(schedule, R.id.bEndDate, YEAR, 6, 10);
		setTime(schedule, R.id.bEndTime, 23, 30);
		assertEquals(JUNE_10 + "22:00", text(schedule, R.id.tvFromDetail));
		assertEquals(JUNE_10 + "23:30", text(schedule, R.id.tvUntilDetail));

		BlockSmsActivity reply = tab(editor, 1);
		reply.findViewById(R.id.ckReply).performClick();
		// Checking reply shows the message area.
		assertEquals(View.VISIBLE, reply.findViewById(R.id.llTextArea).getVisibility());
		((EditText) reply.findViewById(R.id.etMessageArea)).setText("Busy, call later");

		RepeatBlockActivity mode = tab(editor, 2);
		// Choosing list mode and pressing OK starts BlockListDialog, which the test builds by hand
		// from that intent.
		mode.findViewById(R.id.bBlock).performClick();
		((RadioGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.rgBlockGroup)).check(R.id.rbList);
		press(DialogInterface.BUTTON_POSITIVE);
		Intent listIntent = shadowOf(mode).getNextStartedActivity();
		BlockListDialog list = Robolectric.buildActivity(BlockListDialog.class, listIntent).setup().get();
		ListView numbers = list.findViewById(R.id.lvBlock);

		// Row 0 is the header: menu item 1 asks for a typed number, and item 0 starts the contact
		// picker.
		menu(numbers, 0, 1);
		// The spaced entry is stored without its space, as the saved list shows.
		answer(R.id.etEditNumber, "555 0102");
		menu(numbers, 0, 1);
		answer(R.id.etEditNumber, "999");
		menu(numbers, 0, 0);
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(ann));
		idle();
		// The header plus three numbers in insertion order: 5550102, 999 and Ann's 5550101.
		assertEquals(4, numbers.getCount());
		// Item 2 on row 2 removes 999, which leaves two numbers that Save joins with a comma.
		menu(numbers, 2, 2);
		assertEquals(3, numbers.getCount());
		list.findViewById(R.id.bSave).performClick();
		assertEquals("5550102,5550101", shadowOf(list).getResultIntent().getStringExtra("blockList"));
		// Hands the dialog's result back to the mode tab, as the platform would on return.
		shadowOf(mode).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		editor.findViewById(R.id.bSave).performClick();
		DataSource saved = db.getDataFromId(1);
		assertEquals("Block Calls", saved.getAction());
		assertEquals(JUNE_10 + "22:00", saved.getDatetime());
		assertEquals(JUNE_10 + "23:30", saved.getBlockDatetime());
		assertEquals("Block List", saved.getBlockMode());
		assertEquals("5550102,5550101", saved.getBlock());
		assertEquals(1, saved.getReply());
		assertEquals("Busy, call later", saved.getSms());
		// A block schedule's alarm fires at the start of its window.
		assertEquals(millis(JUNE_10 + "22:00"), alarms(CallAlarmReceiver.class).get(0).triggerAtTime);
	}

	@Test
	public void onlyOnceAfterARepeatKeepsNoCountAndWorkdayPreAlarmsRepeatDaily() throws Exception {
		HomeActivity home = home();
		// None of the editors opened in this loop is saved, so the database stays empty until the
		// call below.
		for (int action : new int[] { R.id.rbCall, R.id.rbSms, R.id.rbBlock, R.id.rbEmail }) {
			Activity schedule = tab(openEditor(home, action), 0);
			chooseOccurrence(schedule, R.id.rbHour);
			chooseOccurrence(schedule, R.id.rbOnce);
			assertEquals(View.GONE, schedule.findViewById(R.id.llRepeat).getVisibility());
		}
		ActivityGroup call = openEditor(home, R.id.rbCall);
		ScheduleCallActivity schedule = tab(call, 0);
		schedule.findViewById(R.id.bEditNumber).performClick();
		answer(R.id.etEditNumber, "5550101");
		setDate(schedule, R.id.bSetDate, YEAR, 6, 10);
		chooseOccurrence(schedule, R.id.rbHour);
		chooseOccurrence(schedule, R.id.rbOnce);
		call.findViewById(R.id.bSave).performClick();
		// Switching back to Only Once stores a repeat count of 0, not the hourly one.
		assertEquals(0, db.getDataFromId(1).getRepeat());

		call = openEditor(home, R.id.rbCall);
		schedule = tab(call, 0);
		schedule.findViewById(R.id.bEditNumber).performClick();
		answer(R.id.etEditNumber, "5550101");
		setDate(schedule, R.id.bSetDate, YEAR, 6, 10);
		chooseOccurrence(schedule, R.id.rbWorkDay);
		// Tab 2 of the call editor holds the pre-alarm; 2 minutes is enough to make one exist.
		setProgress(tab(call, 2), R.id.skAlarm, 2);
		call.findViewById(R.id.bSave).performClick();
		// This second saved row gets id 2, and a workday schedule's pre-alarm repeats once a day.
		assertEquals(AlarmManager.INTERVAL_DAY, alarm(AlarmReceiver.class, 2).interval);

		ActivityGroup block = openEditor(home, R.id.rbBlock);
		ScheduleBlockActivity blockSchedule = tab(block, 0);
		setDate(blockSchedule, R.id.bStartDate, YEAR, 6, 10);
		setDate(blockSchedule, R.id.bEndDate, YEAR, 6, 11);
		chooseOccurrence(blockSchedule, R.id.rbWorkDay);
		tab(block, 2).findViewById(R.id.bBlock).performClick();
		// Accepts the mode dialog's preselected option.
		press(DialogInterface.BUTTON_POSITIVE);
		// Block editors have four tabs, so their pre-alarm sits at index 3.
		setProgress(tab(block, 3), R.id.skAlarm, 2);
		block.findViewById(R.id.bSave).performClick();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm(AlarmReceiver.class, 3).interval);
	}

	@Test
	public void editingKeepsTheStoredDateOpensTheDateDialogOnItAndCancelsARemovedPreAlarm() throws Exception {
		String august18 = "18-08-" + YEAR + " ";
		HomeActivity home = armOneOfEach(august18);
		ListView list = home.findViewById(R.id.lvSchedules);

		ActivityGroup editor = editRow(home, list, 0);
		ScheduleCallActivity call = tab(editor, 0);
		call.findViewById(R.id.bSetDate).performClick();
		Dialog dateDialog = latestDialog();
		DatePicker picker = dateDialog.findViewById(R.id.dpPicker);
		// The picker opens on the stored day: month 7 is August, counted from 0.
		assertEquals(Arrays.asList(18, 7, YEAR), Arrays.asList(picker.getDayOfMonth(), picker.getMonth(), picker.getYear()));
		// Cancelling keeps the stored date, so the new time below stays on August 18.
		dateDialog.findViewById(R.id.bCancelDate).performClick();
		setTime(call, R.id.bSetTime, 23, 50);
		// A pre-alarm of 0 must cancel the two-minute one armed earlier; the last assertion checks
		// that none remains.
		setProgress(tab(editor, 2), R.id.skAlarm, 0);
		editor.findViewById(R.id.bSave).performClick();

		editor = editRow(home, list, 1);
		// Changing only the date keeps the stored time, 14:30.
		setDate(tab(editor, 0), R.id.bSetDate, YEAR, 9, 1);
		setProgress(tab(editor, 2), R.id.skAlarm, 0);
		editor.findViewById(R.id.bSave).performClick();

		editor = editRow(home, list, 2);
		setTime(tab(editor, 0), R.id.bSetTime, 23, 50);
		setProgress(tab(editor, 2), R.id.skAlarm, 0);
		editor.findViewById(R.id.bSave).performClick();

		editor = editRow(home, list, 3);
		Activity blockSchedule = tab(editor, 0);
		// Both ends of the block window take new times on the stored day.
		setTime(blockSchedule, R.id.bStartTime, 21, 15);
		setTime(blockSchedule, R.id.bEndTime, 23, 50);
		setProgress(tab(editor, 3), R.id.skAlarm, 0);
		editor.findViewById(R.id.bSave).performClick();

		assertEquals(august18 + "23:50", db.getDataFromId(1).getDatetime());
		assertEquals(millis(august18 + "23:50"), alarm(CallAlarmReceiver.class, 1).triggerAtTime);
		assertEquals("01-09-" + YEAR + " 14:30", db.getDataFromId(2).getDatetime());
		assertEquals(august18 + "23:50", db.getDataFromId(3).getDatetime());
		assertEquals(august18 + "21:15", db.getDataFromId(4).getDatetime());
		assertEquals(august18 + "23:50", db.getDataFromId(4).getBlockDatetime());
		assertTrue(alarms(AlarmReceiver.class).isEmpty());
	}

	/**
	 * Stores and activates a call, an SMS, an email and a block at 14:30 on the day, in that order,
	 * each with a two-minute pre-alarm, and opens the home list.
	 */
	private HomeActivity armOneOfEach(String day) {
		// Puts an address in the sender table, so the email editor has a sender to offer.
		new EmailDatabaseHandler(context).insertRow("sender@gmail.com");
		DataSource email = row("Place Email", "", day + "14:30", "deactivated");
		email.setEmail_password("secret");
		email.setEmail_to("ann@example.com");
		DataSource block = row("Block Calls", "", day + "14:30", "deactivated");
		block.setBlockDatetime(day + "16:00");
		block.setBlockMode("Block List");
		block.setBlock("5550102");
		for (DataSource data : new DataSource[] { row("Place Call", "5550101", day + "14:30", "deactivated"),
				row("Send SMS", "5550102", day + "14:30", "deactivated"), email, block }) {
			data.setAlarm(120);
			// arm runs once per row, in order, so the ids are 1 to 4 and the list rows are 0 to 3.
			arm(data);
		}
		return home();
	}

	/** The user leaves the screens and comes back, as after a contact pick: each stops and starts again. */
	private static void leaveAndReturn(Activity... screens) {
		// Calls the stop, restart and start callbacks directly, without destroying the screens, so
		// only what they do is exercised.
		Instrumentation instrumentation = new Instrumentation();
		for (Activity screen : screens) {
			instrumentation.callActivityOnStop(screen);
			instrumentation.callActivityOnRestart(screen);
			instrumentation.callActivityOnStart(screen);
		}
		idle();
	}

	@Test
	public void editorsKeepUnsavedEditsWhenTheirScreensStartAgain() throws Exception {
		DataSource call = row("Place Call", "5550101", JUNE_10 + "14:30", "deactivated");
		call.setName("Dentist");
		call.setHangup(20);
		call.setAlarm(120);
		DataSource block = row("Block Calls", "", JUNE_10 + "22:00", "deactivated");
		block.setBlockDatetime(JUNE_10 + "23:30");
		// A stored mode that matches no label of the mode dialog.
		block.setBlockMode("Block Numbers");
		block.setBlock("5550102");
		block.setReply(1);
		block.setSms("Busy");
		for (DataSource data : new DataSource[] { call, row("Send SMS", "5550102", JUNE_10 + "09:05", "deactivated"),
				block }) {
			arm(data);
		}
		HomeActivity home = home();
		ListView list = home.findViewById(R.id.lvSchedules);

		ActivityGroup editor = editRow(home, list, 0);
		ScheduleCallActivity callSchedule = tab(editor, 0);
		setName(callSchedule, "Doctor");
		EndCallActivity hangup = tab(editor, 1);
		setProgress(hangup, R.id.skHangup, 30);
		AlarmCallActivity alarm = tab(editor, 2);
		setProgress(alarm, R.id.skAlarm, 5);
		// The three tabs stop and start again before Save, and the edits must survive that.
		leaveAndReturn(callSchedule, hangup, alarm);
		editor.findViewById(R.id.bSave).performClick();

		editor = editRow(home, list, 1);
		ScheduleSMSActivity smsSchedule = tab(editor, 0);
		setTime(smsSchedule, R.id.bSetTime, 10, 0);
		leaveAndReturn(smsSchedule);
		editor.findViewById(R.id.bSave).performClick();

		editor = editRow(home, list, 2);
		ScheduleBlockActivity blockSchedule = tab(editor, 0);
		setTime(blockSchedule, R.id.bStartTime, 21, 15);
		BlockSmsActivity reply = tab(editor, 1);
		((EditText) reply.findViewById(R.id.etMessageArea)).setText("Busy, call later");
		RepeatBlockActivity mode = tab(editor, 2);
		mode.findViewById(R.id.bBlock).performClick();
		// Pressing OK without a new choice leaves the button showing the stored mode.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Block Numbers", text(mode, R.id.bBlock));
		leaveAndReturn(blockSchedule, reply);
		editor.findViewById(R.id.bSave).performClick();

		DataSource savedCall = db.getDataFromId(1);
		assertEquals("Doctor", savedCall.getName());
		assertEquals(30, savedCall.getHangup());
		assertEquals(300, savedCall.getAlarm());
		assertEquals(JUNE_10 + "10:00", db.getDataFromId(2).getDatetime());
		DataSource savedBlock = db.getDataFromId(3);
		assertEquals(JUNE_10 + "21:15", savedBlock.getDatetime());
		assertEquals("Busy, call later", savedBlock.getSms());
		assertEquals("Block Numbers", savedBlock.getBlockMode());
	}

	@Test
	public void theRepeatCountShownIsSavedWhenAnotherOccurrenceIsPicked() throws Exception {
		HomeActivity home = armOneOfEach(JUNE_10);
		ListView list = home.findViewById(R.id.lvSchedules);

		// The working date is June 10, and June has no 31st.
		String july31 = "31-07-" + YEAR + " ";
		for (int position = 0; position < 4; position++) {
			ActivityGroup editor = editRow(home, list, position);
			Activity schedule = tab(editor, 0);
			if (position == 3) {
				// Block rows get July 31 at both ends, and their stored end time of 16:00 stays.
				setDate(schedule, R.id.bStartDate, YEAR, 7, 31);
				setDate(schedule, R.id.bEndDate, YEAR, 7, 31);
			} else {
				setDate(schedule, R.id.bSetDate, YEAR, 7, 31);
			}
			chooseOccurrence(schedule, R.id.rbDay);
			setProgress(schedule, R.id.skRepeat, 3);
			// Switching to hourly keeps the count already shown, and the save stores that 5.
			chooseOccurrence(schedule, R.id.rbHour);
			assertEquals("Do It 5 times", text(schedule, R.id.tvRepeat));
			editor.findViewById(R.id.bSave).performClick();

			// Rows were armed in list order, so position p has id p + 1.
			DataSource saved = db.getDataFromId(position + 1);
			assertEquals(july31 + "14:30", saved.getDatetime());
			assertEquals(5, saved.getRepeat());
		}
		assertEquals(july31 + "16:00", db.getDataFromId(4).getBlockDatetime());
	}

	/** Long-presses the block list's row (0 is its header) and picks the menu item. */
	private static void menu(ListView numbers, int row, int item) {
		// getChildAt indexes only the rows the list has laid out, so the row must be on screen.
		numbers.getChildAt(row).performLongClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	@Test
	public void editingARowKeepsItsIdUpdatesItAndSetsItsAlarmsAgain() throws Exception {
		DataSource block = row("Block Calls", "", JUNE_10 + "22:00", "deactivated");
		block.setName("Night");
		block.setBlockDatetime(JUNE_10 + "23:30");
		block.setBlockMode("Block List");
		block.setBlock("5550102");
		block.setAlarm(120);
		int id = arm(block);

		HomeActivity home = home();
		ListView list = home.findViewById(R.id.lvSchedules);
		// Tapping a row opens the editor in edit mode, which loads the row instead of starting
		// blank.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent edit = shadowOf(home).getNextStartedActivity();
		assertEquals("edit", edit.getStringExtra("mode"));
		ActivityGroup editor = editor(edit);
		ScheduleBlockActivity schedule = tab(editor, 0);
		assertEquals(JUNE_10 + "22:00", text(schedule, R.id.tvFromDetail));
		assertEquals("Night", text(schedule, R.id.tvNameDetail));
		setDate(schedule, R.id.bStartDate, YEAR, 6, 10);
		setTime(schedule, R.id.bStartTime, 21, 15);
		RepeatBlockActivity mode = tab(editor, 2);
		assertEquals("Block List", text(mode, R.id.bBlock));
		editor.findViewById(R.id.bSave).performClick();

		// Still one row: an edit updates the row in place under the same id.
		assertEquals(1, db.getAllData().getCount());
		DataSource saved = db.getDataFromId(id);
		assertEquals(JUNE_10 + "21:15", saved.getDatetime());
		assertEquals("Night", saved.getName());
		assertEquals("5550102", saved.getBlock());
		assertEquals(120, saved.getAlarm());
		assertEquals(millis(JUNE_10 + "21:15"), alarms(CallAlarmReceiver.class).get(0).triggerAtTime);
		assertEquals(millis(JUNE_10 + "21:15") - 120000, alarms(AlarmReceiver.class).get(0).triggerAtTime);
		// The old alarms were replaced, not added to: one alarm for each receiver.
		assertEquals(1, alarms(CallAlarmReceiver.class).size());
		assertEquals(1, alarms(AlarmReceiver.class).size());
	}

	@Test
	public void preAlarmRingsTheChosenSoundAndVibratesTheSetSecondsBefore() throws Exception {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The ringtone plays on the alarm stream, which is given a non-zero volume here.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Collects every player the ringtone creates, so that playing can inspect them afterwards.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		for (Uri sound : new Uri[] { SOUND, defaultSound }) {
			// ShadowMediaPlayer prepares only sources it has media info for; each sound gets a
			// length of 5000 ms.
			ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(context, sound),
					new ShadowMediaPlayer.MediaInfo(5000, 0));
		}

		DataSource sms = row("Send SMS", "5550102", JUNE_10 + "09:00", "deactivated");
		sms.setAlarm(90);
		sms.setAlarmuri(SOUND.toString());
		sms.setVibrate(1);
		ScheduledAlarm preAlarm = alarm(AlarmReceiver.class, arm(sms));
		// 90 seconds ahead: 9:00 minus 90000 ms is 8:58:30.
		assertEquals(millis(JUNE_10 + "09:00") - 90000, preAlarm.triggerAtTime);
		// Sends the pre-alarm's intent, which runs AlarmReceiver for this row.
		fire(preAlarm);
		assertTrue(playing(players, SOUND));
		assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		// Without a chosen sound the default alarm sound plays, and without vibrate nothing vibrates.
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
		// The first player stays in the list, so the check below looks only for the default sound.
		db.removeAllschedule();
		DataSource plain = row("Send SMS", "5550103", JUNE_10 + "10:00", "deactivated");
		plain.setAlarm(60);
		fire(alarm(AlarmReceiver.class, arm(plain)));
		assertTrue(playing(players, defaultSound));
		// This row never set vibrate, and the earlier vibration was cancelled, so nothing should
		// run.
		assertFalse(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
	}

	private boolean playing(List<MediaPlayer> players, Uri sound) {
		for (MediaPlayer player : players) {
			// Compares data sources as the shadow stores them, converted from the uri.
			if (player.isPlaying() && shadowOf(player).getDataSource()
					.equals(org.robolectric.shadows.util.DataSource.toDataSource(context, sound))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void saveRefusesAMissingNumberOrDateAPastDateAndAnEmptyBlockList() throws Exception {
		ActivityGroup call = openEditor(home(), R.id.rbCall);
		ScheduleCallActivity schedule = tab(call, 0);
		call.findViewById(R.id.bSave).performClick();
		// Save checks the number first; each failed check shows a toast and keeps the editor open.
		assertEquals(call.getString(R.string.forget_number), ShadowToast.getTextOfLatestToast());
		schedule.findViewById(R.id.bEditNumber).performClick();
		answer(R.id.etEditNumber, "5550101");
		call.findViewById(R.id.bSave).performClick();
		assertEquals(call.getString(R.string.forget_datetim), ShadowToast.getTextOfLatestToast());
		// Two years back is in the past, which Save refuses once the number and date checks pass.
		setDate(schedule, R.id.bSetDate, YEAR - 2, 6, 10);
		call.findViewById(R.id.bSave).performClick();
		assertEquals(call.getString(R.string.invalid_date), ShadowToast.getTextOfLatestToast());
		assertFalse(call.isFinishing());

		ActivityGroup block = openEditor(home(), R.id.rbBlock);
		ScheduleBlockActivity blockSchedule = tab(block, 0);
		setDate(blockSchedule, R.id.bStartDate, YEAR, 6, 10);
		// With only a start date the window has no end, so the date check fails first.
		block.findViewById(R.id.bSave).performClick();
		assertEquals(block.getString(R.string.forget_datetim), ShadowToast.getTextOfLatestToast());
		setDate(blockSchedule, R.id.bEndDate, YEAR, 6, 11);
		block.findViewById(R.id.bSave).performClick();
		// With both dates set, the empty block list is refused next.
		assertEquals(block.getString(R.string.no_number), ShadowToast.getTextOfLatestToast());
		assertFalse(block.isFinishing());
		// None of the refused saves stored a row.
		assertEquals(0, db.getAllData().getCount());
	}
}
