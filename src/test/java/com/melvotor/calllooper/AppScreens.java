/*
 * Base class for the editor tests. Its helpers drive the real screens under Robolectric: they
 * click views and pick dialog items, then idle the main looper so that posted work and started
 * activities settle before the next step. Scheduled alarms are read back from the shadow
 * AlarmManager by receiver class and schedule id, and a firing is simulated by sending the alarm's
 * PendingIntent. Dialogs are always taken as the latest one shown, so each helper must run right
 * after the click that opens its dialog.
 */
package com.melvotor.calllooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TimePicker;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import host.AppRunner;

/** What the tests do as a user or as the phone does: screens, dialogs, menus and alarms. */
@RunWith(AppRunner.class)
public abstract class AppScreens {

	/**
	 * Uses the same pattern as the stored schedule datetimes, so strings built here compare
	 * directly with DataSource values and parse to alarm trigger times.
	 */
	static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm");
	/** June 10 of next year, the date every editor test picks. */
	static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;

	final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Uses the same handler as the screens, so rows added here appear in the home list.
	 */
	final DatabaseHandler db = new DatabaseHandler(context, null, null, 0);

	/**
	 * Formats a moment relative to now: at(3600000) gives the time one hour ahead.
	 */
	static String at(long fromNowMillis) {
		return FORMAT.format(new Date(System.currentTimeMillis() + fromNowMillis));
	}

	static long millis(String datetime) throws Exception {
		return FORMAT.parse(datetime).getTime();
	}

	/** A schedule row of the given action and status, one time, no alarm, nothing else set. */
	static DataSource row(String action, String number, String datetime, String status) {
		return new DataSource(action, number, datetime, "Only Once", "", 0, 0L, 0, 0, 0, 0, 0, 0, "", 0,
				status, 0, "", 0, "", "", "", 0, "", "", "", "", "", "", "", "");
	}

	static void idle() {
		// Advances the main looper's clock by 100 ms and runs what is due, so clicks, dialogs and
		// broadcast receivers finish before the test reads any state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	HomeActivity home() {
		// setup takes the activity through create, start and resume, so its list is filled before
		// idling.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		return home;
	}

	/** Long-presses the home list's row and picks the context menu item (0 toggles, 1 deletes). */
	static void longPressRow(HomeActivity home, int position, int item) {
		ListView list = home.findViewById(R.id.lvSchedules);
		// getChildAt counts only the rows on screen, so the adapter position is offset by the
		// first visible one.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/**
	 * Stores the row deactivated, then activates it from the home list, which sets its alarms, and
	 * starts scheduling unless it runs.
	 */
	int arm(DataSource data) {
		data.setStatus("deactivated");
		int id = (int) db.addSchedule(data);
		HomeActivity home = home();
		// The row just added is taken to be the last one in the home list, and menu item 0 toggles
		// it to active.
		longPressRow(home, db.getAllData().getCount() - 1, 0);
		assertEquals("active", db.getDataFromId(id).getStatus());
		if (home.findViewById(R.id.ibService).getTag().equals("stop")) {
			home.findViewById(R.id.ibService).performClick();
		}
		return id;
	}

	List<ScheduledAlarm> alarms(Class<?> receiver) {
		List<ScheduledAlarm> found = new ArrayList<ScheduledAlarm>();
		// Alarms for every receiver share one list; each is told apart by the class its
		// PendingIntent's intent targets.
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				found.add(alarm);
			}
		}
		return found;
	}

	/** The receiver's alarm for the schedule with this id. */
	ScheduledAlarm alarm(Class<?> receiver, int id) {
		for (ScheduledAlarm alarm : alarms(receiver)) {
			// The schedule id travels in the "data" extra, and a missing extra reads as 0.
			if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("data", 0) == id) {
				return alarm;
			}
		}
		throw new AssertionError("no alarm for " + id);
	}

	/** The text of the notification the app shows. */
	String notification() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the first active notification; with none shown, the index throws.
		return shadowOf(manager.getActiveNotifications()[0].getNotification()).getContentText().toString();
	}

	/** The alarm goes off: its PendingIntent is sent, as AlarmManager does. */
	static void fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		idle();
	}

	/** Picks an action in the home add dialog, presses OK and starts the editor it asks for. */
	static ActivityGroup openEditor(HomeActivity home, int action) throws Exception {
		home.findViewById(R.id.ibAdd).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) dialog.findViewById(R.id.rgActionGroup)).check(action);
		press(DialogInterface.BUTTON_POSITIVE);
		// The editor class comes from the started intent, so the test follows whichever editor the
		// dialog picks for the action.
		return editor(shadowOf(home).getNextStartedActivity());
	}

	static ActivityGroup editor(Intent intent) throws Exception {
		// asSubclass fails the test with a ClassCastException when the started screen is not an
		// ActivityGroup.
		ActivityGroup editor = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(ActivityGroup.class), intent).setup().get();
		idle();
		return editor;
	}

	/** Taps the home list's row and starts the editor it opens. */
	static ActivityGroup editRow(HomeActivity home, ListView list, int position) throws Exception {
		list.performItemClick(list.getChildAt(position), position, 0);
		return editor(shadowOf(home).getNextStartedActivity());
	}

	/** Touches the editor's tab and returns the activity running in it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(ActivityGroup editor, int index) {
		((TabHost) editor.findViewById(R.id.thTabHost)).getTabWidget().getChildTabViewAt(index).performClick();
		idle();
		// Tabs are registered as Tab1, Tab2 and so on, so index 0 fetches Tab1.
		return (T) editor.getLocalActivityManager().getActivity("Tab" + (index + 1));
	}

	static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Presses the date button and sets the date in the dialog it opens (month from 1). */
	static void setDate(Activity screen, int button, int year, int month, int day) {
		// DatePicker months start at 0, so June, passed as 6, is set as 5 below.
		screen.findViewById(button).performClick();
		Dialog dialog = latestDialog();
		((DatePicker) dialog.findViewById(R.id.dpPicker)).updateDate(year, month - 1, day);
		dialog.findViewById(R.id.bSetDate).performClick();
	}

	static void setTime(Activity screen, int button, int hour, int minute) {
		screen.findViewById(button).performClick();
		Dialog dialog = latestDialog();
		((TimePicker) dialog.findViewById(R.id.tpPicker)).setHour(hour);
		((TimePicker) dialog.findViewById(R.id.tpPicker)).setMinute(minute);
		dialog.findViewById(R.id.bSetTime).performClick();
	}

	static void setName(Activity screen, String name) {
		screen.findViewById(R.id.bSetName).performClick();
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.etCustomName)).setText(name);
		// The dialog's confirm button shares its id with the screen's name button; findViewById on
		// the dialog searches only the dialog.
		dialog.findViewById(R.id.bSetName).performClick();
	}

	/** Presses a button of the latest alert dialog. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Types into the latest alert dialog's field and presses its positive button. */
	static void answer(int field, String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(field)).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Opens the occurrence dialog, picks an option and presses OK. */
	static void chooseOccurrence(Activity screen, int option) {
		screen.findViewById(R.id.bOccurrence).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) dialog.findViewById(R.id.rgRepeatGroup)).check(option);
		press(DialogInterface.BUTTON_POSITIVE);
	}
}
