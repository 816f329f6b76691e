/*
 * Checks the home screen: the schedule list and its empty state, the start/stop toggle with its
 * receivers, notification and stored times, the add dialog that opens each editor, the long-press
 * row menu, and the refresh and delete buttons. Rows are built with row(...) and written through
 * db before home() opens a screen, which reads the database as it starts; a screen opened earlier
 * does not show rows added later. Two tests write a past end_date into the ApplicationPREF
 * preferences before starting scheduling, to check how runs that fell while scheduling was stopped
 * are taken off a repeating row's count.
 */
package com.melvotor.calllooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class HomeActivityTest extends AppScreens {

	/**
	 * Millisecond units for offsets passed to at(), which the tests use as a time relative to now.
	 */
	private static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	@Test
	public void homeListShowsTheAppNameOrOneRowPerSchedule() {
		HomeActivity empty = home();
		assertEquals(View.VISIBLE, empty.findViewById(R.id.appNameText).getVisibility());
		assertEquals(View.GONE, empty.findViewById(R.id.lvSchedules).getVisibility());

		// The Dentist row shows its name as the title; rows without a name show their action.
		DataSource call = row("Place Call", "5550101", "10-06-2030 14:30", "active");
		call.setName("Dentist");
		db.addSchedule(call);
		db.addSchedule(row("Send SMS", "5550102", "11-06-2030 09:00", "expired"));
		DataSource block = row("Block Calls", "", "12-06-2030 22:00", "deactivated");
		block.setBlockMode("Block All Numbers");
		db.addSchedule(block);
		db.addSchedule(row("Place Email", "", "13-06-2030 08:00", "active"));

		HomeActivity home = home();
		assertEquals(View.GONE, home.findViewById(R.id.appNameText).getVisibility());
		ListView list = home.findViewById(R.id.lvSchedules);
		assertEquals(View.VISIBLE, list.getVisibility());
		// One child per stored row, in insertion order.
		assertEquals(4, list.getChildCount());
		// The status text is red for active and deactivated rows and green for expired ones.
		assertRow(list.getChildAt(0), "Dentist", "5550101", "10-06-2030 14:30", "active", Color.RED,
				R.drawable.selected_icon_hangup2);
		assertRow(list.getChildAt(1), "Send SMS", "5550102", "11-06-2030 09:00", "expired", Color.GREEN,
				R.drawable.selected_icon_sms);
		// A block row shows its block mode where the other rows show a number.
		assertRow(list.getChildAt(2), "Block Calls", "Block All Numbers", "12-06-2030 22:00", "deactivated",
				Color.RED, R.drawable.icon_block2);
		assertRow(list.getChildAt(3), "Place Email", "", "13-06-2030 08:00", "active", Color.RED,
				R.drawable.icon_email);
	}

	/**
	 * Checks the row's four texts, the status colour and the resource the icon was loaded from.
	 */
	private static void assertRow(View row, String title, String number, String time, String status, int colour,
			int icon) {
		assertEquals(title, ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(number, ((TextView) row.findViewById(R.id.tvNumber)).getText().toString());
		assertEquals(time, ((TextView) row.findViewById(R.id.tvTime)).getText().toString());
		TextView statusView = row.findViewById(R.id.tvStatus);
		assertEquals(status, statusView.getText().toString());
		assertEquals(colour, statusView.getCurrentTextColor());
		// Robolectric records the resource id a drawable came from, so icons are compared by
		// resource and not by pixels.
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void startAndStopScheduling() throws Exception {
		HomeActivity home = home();
		ImageButton service = home.findViewById(R.id.ibService);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The preferences file where the app keeps schedule_start, start_date and end_date.
		SharedPreferences prefs = context.getSharedPreferences("ApplicationPREF", Context.MODE_PRIVATE);
		PackageManager pm = context.getPackageManager();
		ComponentName calls = new ComponentName(context, CallAlarmReceiver.class);
		ComponentName alarms = new ComponentName(context, AlarmReceiver.class);
		// A fresh install shows scheduling stopped, with the receivers off as the manifest leaves them.
		assertEquals(R.drawable.play, shadowOf(service.getBackground()).getCreatedFromResId());
		assertFalse(pm.getReceiverInfo(calls, PackageManager.MATCH_DISABLED_COMPONENTS).isEnabled());
		assertFalse(pm.getReceiverInfo(alarms, PackageManager.MATCH_DISABLED_COMPONENTS).isEnabled());

		// Starting enables both receivers, posts notification 0, sets schedule_start and records
		// start_date.
		service.performClick();
		assertEquals(R.drawable.stop, shadowOf(service.getBackground()).getCreatedFromResId());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(calls));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alarms));
		assertEquals("Started CallSchedule Service", shadowOf(notifications).getNotification(0).tickerText);
		assertTrue(prefs.getBoolean("schedule_start", false));
		// The stored time is parsed with millis and accepted within two minutes of now, not
		// matched exactly.
		assertTrue(Math.abs(millis(prefs.getString("start_date", "")) - System.currentTimeMillis()) < 2 * MINUTE);
		assertEquals(View.GONE, home.findViewById(R.id.tvServiceStop).getVisibility());

		// Stopping reverses each of these effects and records end_date.
		service.performClick();
		assertEquals(R.drawable.play, shadowOf(service.getBackground()).getCreatedFromResId());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(calls));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alarms));
		assertNull(shadowOf(notifications).getNotification(0));
		assertFalse(prefs.getBoolean("schedule_start", true));
		assertTrue(Math.abs(millis(prefs.getString("end_date", "")) - System.currentTimeMillis()) < 2 * MINUTE);
		// The stopped notice shows only while scheduling is off.
		assertEquals(View.VISIBLE, home.findViewById(R.id.tvServiceStop).getVisibility());
		// While stopped, refresh has no click listener.
		assertFalse(home.findViewById(R.id.ibRefresh).hasOnClickListeners());

		// Stopped two hours ago: a one-time schedule and four runs of a half-hourly one were missed.
		prefs.edit().putString("end_date", at(-2 * HOUR)).commit();
		// A one-time run due an hour ago, inside the stopped period.
		int once = (int) db.addSchedule(row("Send SMS", "5550102", at(-HOUR), "active"));
		// Five runs every 30 minutes from 100 minutes ago: the runs at -100, -70, -40 and -10
		// minutes fall inside the two stopped hours.
		DataSource halfHourly = row("Place Call", "5550101", at(-100 * MINUTE), "active");
		halfHourly.setDelay(30 * MINUTE);
		halfHourly.setRepeat(5);
		halfHourly.setSetRepeat(5);
		int repeating = (int) db.addSchedule(halfHourly);

		// Restarting expires the passed one-time row and takes the four missed runs off the count,
		// 5 - 4 = 1, so the repeating row stays active.
		service.performClick();
		assertEquals("expired", db.getDataFromId(once).getStatus());
		assertEquals(1, db.getDataFromId(repeating).getRepeat());
		assertEquals("active", db.getDataFromId(repeating).getStatus());
	}

	@Test
	public void addDialogOpensEachEditorInNewMode() throws Exception {
		HomeActivity home = home();
		// The descriptions are indexed by action and not by button order, so the four buttons map
		// to entries 0, 2, 3 and 4.
		String[] descriptions = context.getResources().getStringArray(R.array.action_desc);
		int[] actions = { R.id.rbCall, R.id.rbSms, R.id.rbBlock, R.id.rbEmail };
		int[] described = { 0, 2, 3, 4 };
		Class<?>[] editors = { PlaceCallActivity.class, PlaceSMSActivity.class, PlaceBlockActivity.class,
				PlaceEmailActivity.class };
		for (int i = 0; i < actions.length; i++) {
			home.findViewById(R.id.ibAdd).performClick();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((RadioGroup) dialog.findViewById(R.id.rgActionGroup)).check(actions[i]);
			assertEquals(descriptions[described[i]], ShadowToast.getTextOfLatestToast());
			// OK starts the matching editor with mode "new".
			press(DialogInterface.BUTTON_POSITIVE);

			Intent started = shadowOf(home).getNextStartedActivity();
			assertEquals(editors[i].getName(), started.getComponent().getClassName());
			assertEquals("new", started.getStringExtra("mode"));
			// The started group must host an embedded activity under Tab1.
			ActivityGroup editor = editor(started);
			assertNotNull(editor.getLocalActivityManager().getActivity("Tab1"));
		}

		home.findViewById(R.id.ibAdd).performClick();
		// Cancel closes the dialog and starts nothing.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void longPressActivatesDeactivatesAndDeletesASchedule() {
		// setAlarm(60) adds a second alarm, for AlarmReceiver, next to the run's own alarm.
		DataSource data = row("Place Call", "5550101", at(DAY), "deactivated");
		data.setAlarm(60);
		int id = (int) db.addSchedule(data);
		HomeActivity home = home();

		// Menu item 0 switches between active and deactivated, adding or cancelling both alarms
		// together; item 1 deletes the row.
		longPressRow(home, 0, 0);
		assertEquals("active", db.getDataFromId(id).getStatus());
		assertEquals(1, alarms(CallAlarmReceiver.class).size());
		assertEquals(1, alarms(AlarmReceiver.class).size());

		longPressRow(home, 0, 0);
		assertEquals("deactivated", db.getDataFromId(id).getStatus());
		assertEquals(0, alarms(CallAlarmReceiver.class).size());
		assertEquals(0, alarms(AlarmReceiver.class).size());

		// The row is activated again first, so the delete must also cancel the alarms it armed.
		longPressRow(home, 0, 0);
		longPressRow(home, 0, 1);
		assertEquals(0, db.getAllData().getCount());
		assertEquals(0, alarms(CallAlarmReceiver.class).size());
		assertEquals(0, alarms(AlarmReceiver.class).size());
		// With no rows left, the app name shows again.
		assertEquals(View.VISIBLE, home.findViewById(R.id.appNameText).getVisibility());
	}

	@Test
	public void refreshDeleteExpiredAndDeleteAllReportTheirCounts() {
		// One future row and two expired ones; the future row is activated below so it has an
		// alarm.
		db.addSchedule(row("Send SMS", "5550102", at(DAY), "deactivated"));
		db.addSchedule(row("Send SMS", "5550103", at(-DAY), "expired"));
		db.addSchedule(row("Place Call", "5550104", at(-DAY), "expired"));
		HomeActivity home = home();
		longPressRow(home, 0, 0);
		assertEquals(1, alarms(CallAlarmReceiver.class).size());

		home.findViewById(R.id.ibRefresh).performClick();
		assertEquals("Schedule Refreshed", ShadowToast.getTextOfLatestToast());

		// Delete Expired removes only the expired rows and toasts their count, 2.
		home.findViewById(R.id.ibDelExp).performClick();
		assertEquals("Deleted 2 item(s) from the database", ShadowToast.getTextOfLatestToast());
		assertEquals(1, db.getAllData().getCount());

		// Delete All asks first; confirming removes the remaining active row and cancels its
		// alarm.
		home.findViewById(R.id.ibDelAll).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Deleted 1 item(s) from the database", ShadowToast.getTextOfLatestToast());
		assertEquals(0, db.getAllData().getCount());
		assertEquals(0, alarms(CallAlarmReceiver.class).size());
		assertEquals(View.VISIBLE, home.findViewById(R.id.appNameText).getVisibility());
	}

	@Test
	public void longPressOnAToolbarButtonToastsItsDescription() {
		HomeActivity home = home();
		// The buttons and their description strings are paired by index.
		int[] buttons = { R.id.ibService, R.id.ibAdd, R.id.ibRefresh, R.id.ibDelExp, R.id.ibDelAll };
		int[] descriptions = { R.string.ib_service, R.string.ib_add, R.string.ib_refresh, R.string.ib_del_exp,
				R.string.ib_del_all };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performLongClick();
			assertEquals(home.getString(descriptions[i]), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void whileSchedulingRunsMissedRunsCountOnceAndNoStoppedNoticeShows() throws Exception {
		HomeActivity home = home();
		SharedPreferences prefs = context.getSharedPreferences("ApplicationPREF", Context.MODE_PRIVATE);
		prefs.edit().putString("end_date", at(-45 * DAY)).commit();
		// Stopped 45 days ago: a monthly schedule missed its runs 40 and 10 days ago.
		DataSource monthly = row("Send SMS", "5550102", at(-40 * DAY), "active");
		// Three runs 30 days apart from 40 days ago: the runs at -40 and -10 days fall in the gap,
		// leaving 3 - 2 = 1.
		monthly.setDelay(30 * DAY);
		monthly.setRepeat(3);
		monthly.setSetRepeat(3);
		int id = (int) db.addSchedule(monthly);
		// An expired row, kept for Delete Expired below.
		int expired = (int) db.addSchedule(row("Send SMS", "5550103", at(-DAY), "expired"));
		// Starting takes the missed runs off once.
		home.findViewById(R.id.ibService).performClick();
		assertEquals(1, db.getDataFromId(id).getRepeat());

		// A new home screen while scheduling runs must not subtract the same missed runs again,
		// and it hides the stopped notice.
		home = home();
		assertEquals(1, db.getDataFromId(id).getRepeat());
		assertEquals("active", db.getDataFromId(id).getStatus());
		assertEquals(View.GONE, home.findViewById(R.id.tvServiceStop).getVisibility());

		// Pressing and holding Delete Expired only tells what it does.
		View delExp = home.findViewById(R.id.ibDelExp);
		// A press held for one second, built by advancing the main looper between down and up,
		// counts as a long press.
		long down = SystemClock.uptimeMillis();
		delExp.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		delExp.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		// Lets the pending long-click handling run before the toast is read.
		idle();
		assertEquals(home.getString(R.string.ib_del_exp), ShadowToast.getTextOfLatestToast());
		// Holding deleted nothing: the row is still there and still expired.
		assertEquals("expired", db.getDataFromId(expired).getStatus());

		// A plain click deletes it, and the stopped notice stays hidden.
		delExp.performClick();
		assertNull(db.getDataFromId(expired));
		assertEquals(View.GONE, home.findViewById(R.id.tvServiceStop).getVisibility());
	}
}
