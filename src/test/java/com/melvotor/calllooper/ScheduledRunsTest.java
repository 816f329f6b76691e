/*
 * Fires scheduled alarms and phone events to check what each kind of schedule does when it runs:
 * calls dialled, set up and hung up, SMS sent, incoming calls blocked by mode and end time, repeat
 * counts counted down, and what a boot re-arms or expires. manager and telephony are one
 * TelephonyManager and its Robolectric shadow; setting the shadow's call state drives the app's
 * listeners, and phone, installed before each test, counts the calls the app ended. Times are
 * offsets from now built with at(), and rows are armed and their alarms fired through the
 * AppScreens helpers.
 */
package com.melvotor.calllooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import host.PhoneProvider;
import host.PhoneStandIn;

public class ScheduledRunsTest extends AppScreens {

	private static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

	private final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	/**
	 * The shadow of manager, used to push call states to the registered listeners.
	 */
	private final ShadowTelephonyManager telephony = Shadow.extract(manager);
	/**
	 * Reinstalled before each test, so endedCalls starts at zero.
	 */
	private PhoneStandIn phone;

	@Before
	public void phone() {
		phone = PhoneStandIn.install();
	}

	private static TextSmsParams lastSms() {
		// The most recent text sent through the default SmsManager.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	private void ring(String number) {
		// The idle lets main-looper listeners react before the test reads any state.
		telephony.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		idle();
	}

	@Test
	public void aScheduledCallIsDialledSetUpAndHungUp() throws Exception {
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		DataSource call = row("Place Call", "5550101", at(HOUR), "deactivated");
		// Hang up after 5 seconds, speaker on, voice-call volume 3.
		call.setHangup(5);
		call.setSpeaker(1);
		call.setCallVolume(3);
		int id = arm(call);

		// Firing dials at once with ACTION_CALL and expires the one-time row.
		fire(alarm(CallAlarmReceiver.class, id));
		Intent dialled = shadowOf((Application) context).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dialled.getAction());
		assertEquals("tel:5550101", dialled.getDataString());
		assertEquals("Schedule: Place Call: 5550101", notification());
		assertEquals("expired", db.getDataFromId(id).getStatus());

		// Going off-hook applies the call settings, cancels the row's alarms and brings up the
		// home screen.
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		assertTrue(alarms(CallAlarmReceiver.class).isEmpty());
		assertEquals(Intent.CATEGORY_HOME,
				shadowOf((Application) context).getNextStartedActivity().getCategories().iterator().next());

		// Nothing has ended at 4 s and the call has ended at 5 s, so hangup counts seconds after
		// off-hook.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(0, phone.endedCalls);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, phone.endedCalls);
		// Ending the call returns the call state to idle and the audio mode to normal.
		assertEquals(TelephonyManager.CALL_STATE_IDLE, manager.getCallState());
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	@Test
	public void withoutTheTelephonyServiceACallIsNotHungUpAndABlockEndsNoCall() throws Exception {
		// With no telephony service, the app has no way to end calls.
		TelephonyManager.setupITelephonyForTest(null);
		DataSource call = row("Place Call", "5550101", at(HOUR), "deactivated");
		call.setHangup(5);
		fire(alarm(CallAlarmReceiver.class, arm(call)));
		telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Still off-hook after the 5 s hangup time.
		assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, manager.getCallState());

		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		DataSource block = row("Block Calls", "", at(-MINUTE), "deactivated");
		block.setBlockDatetime(at(HOUR));
		block.setBlockMode("Block All Numbers");
		// A block on all numbers that started a minute ago and ends in an hour.
		fire(alarm(CallAlarmReceiver.class, arm(block)));
		ring("5550101");
		assertEquals(TelephonyManager.CALL_STATE_RINGING, manager.getCallState());
		// The call keeps ringing and the block posts no notice, so the call's notice is still the
		// last one.
		assertEquals("Schedule: Place Call: 5550101", notification());
	}

	@Test
	public void aScheduledSmsIsSent() throws Exception {
		DataSource sms = row("Send SMS", "5550102", at(HOUR), "deactivated");
		sms.setSms("Running late");
		int id = arm(sms);

		// The text goes to the row's number and the row expires, as a one-time schedule.
		fire(alarm(CallAlarmReceiver.class, id));
		assertEquals("5550102", lastSms().getDestinationAddress());
		assertEquals("Running late", lastSms().getText());
		assertEquals("Schedule: Send SMS: 5550102", notification());
		assertEquals("expired", db.getDataFromId(id).getStatus());
	}

	@Test
	public void aScheduledBlockEndsCallsByItsMode() throws Exception {
		// Ann's number is stored with a dash; unknown-number mode must still treat 5550101 as
		// known.
		PhoneProvider.install().addContact("Ann", "555-0101");
		String end = at(HOUR);
		DataSource list = row("Block Calls", "", at(-MINUTE), "deactivated");
		list.setBlockDatetime(end);
		list.setBlockMode("Block List");
		// The listed numbers are comma-separated.
		list.setBlock("5550102,5550103");
		// reply 1 sends the sms text to each blocked caller.
		list.setReply(1);
		list.setSms("Busy, call later");
		int listId = arm(list);
		fire(alarm(CallAlarmReceiver.class, listId));

		// The dashed caller matches 5550103: the call ends, the reply goes to the number as it
		// rang, and the notice names the listed number.
		ring("555-0103");
		assertEquals(1, phone.endedCalls);
		assertEquals("555-0103", lastSms().getDestinationAddress());
		assertEquals("Busy, call later", lastSms().getText());
		assertEquals("Schedule: Call Blocked :5550103", notification());
		// An unlisted caller keeps ringing.
		ring("5550199");
		assertEquals(1, phone.endedCalls);
		assertEquals(TelephonyManager.CALL_STATE_RINGING, manager.getCallState());

		// Back to idle, so the next ring is a new call.
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		DataSource unknown = row("Block Calls", "", at(-MINUTE), "deactivated");
		unknown.setBlockDatetime(end);
		unknown.setBlockMode("Block Unknown Numbers");
		fire(alarm(CallAlarmReceiver.class, arm(unknown)));
		// A contact's number is let through; an unknown number is ended.
		ring("5550101");
		assertEquals(1, phone.endedCalls);
		ring("5550199");
		assertEquals(2, phone.endedCalls);
	}

	@Test
	public void aBlockEndsCallsUntilItsEndDateAndTimeAndNoneOnceDeactivatedOrDeleted() throws Exception {
		// Ends tomorrow, at a time of day before now.
		DataSource block = row("Block Calls", "", at(-MINUTE), "deactivated");
		block.setBlockDatetime(at(23 * HOUR));
		block.setBlockMode("Block All Numbers");
		int id = arm(block);
		fire(alarm(CallAlarmReceiver.class, id));
		ring("5550101");
		// The block is still in force, so the end is compared by date as well as by time of day.
		assertEquals(1, phone.endedCalls);
		// A running block stays active when it fires instead of expiring.
		assertEquals("active", db.getDataFromId(id).getStatus());

		// Deactivating from the home menu stops the block at once.
		longPressRow(home(), 0, 0);
		assertEquals("deactivated", db.getDataFromId(id).getStatus());
		ring("5550101");
		assertEquals(1, phone.endedCalls);

		// Reactivate and fire, then delete with menu item 1: a deleted row blocks nothing.
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		HomeActivity home = home();
		longPressRow(home, 0, 0);
		fire(alarm(CallAlarmReceiver.class, id));
		longPressRow(home, 0, 1);
		ring("5550101");
		assertEquals(1, phone.endedCalls);

		// Ended yesterday, at a time of day after now.
		telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
		// The end was 23 hours ago.
		block.setBlockDatetime(at(-DAY + HOUR));
		int ended = arm(block);
		fire(alarm(CallAlarmReceiver.class, ended));
		ring("5550101");
		assertEquals(1, phone.endedCalls);
		// A block whose end has passed expires when fired and ends no calls.
		assertEquals("expired", db.getDataFromId(ended).getStatus());
	}

	@Test
	public void afterABootPassedSchedulesExpireAndRepeatsInTheirWindowAreSetAgain() throws Exception {
		// Four runs five minutes apart from 10 minutes ago: -10, -5, 0 and +5 minutes.
		DataSource repeating = row("Send SMS", "5550102", at(-10 * MINUTE), "active");
		repeating.setDelay(5 * MINUTE);
		repeating.setRepeat(4);
		repeating.setSetRepeat(4);
		int inWindow = (int) db.addSchedule(repeating);
		boot();
		ScheduledAlarm next = alarm(CallAlarmReceiver.class, inWindow);
		// Re-armed at the first run still ahead, 15 minutes after the start, repeating every 5
		// minutes.
		assertEquals(millis(repeating.getDatetime()) + 15 * MINUTE, next.triggerAtTime);
		assertEquals(5 * MINUTE, next.interval);

		int once = (int) db.addSchedule(row("Place Call", "5550101", at(-HOUR), "active"));
		repeating.setDatetime(at(-HOUR));
		// The same pattern started an hour ago ends at -45 minutes, so its window has passed.
		int windowPassed = (int) db.addSchedule(repeating);
		// Three hourly runs; the last, half an hour ago, fell while the phone was off.
		DataSource hourly = row("Send SMS", "5550103", at(-150 * MINUTE), "active");
		hourly.setDelay(HOUR);
		hourly.setRepeat(3);
		hourly.setSetRepeat(3);
		// Runs at -150, -90 and -30 minutes; none is left.
		int lastRunPassed = (int) db.addSchedule(hourly);
		DataSource workday = row("Place Call", "5550104", at(-HOUR), "active");
		// A delay of -1 is the workday repeat, which is re-armed daily.
		workday.setDelay(-1L);
		workday.setRepeat(10);
		workday.setSetRepeat(10);
		// 300 puts the reminder 5 minutes before each run, and it repeats daily like the run.
		workday.setAlarm(300);
		int workdayId = (int) db.addSchedule(workday);
		boot();
		assertEquals("expired", db.getDataFromId(once).getStatus());
		assertEquals("expired", db.getDataFromId(windowPassed).getStatus());
		assertEquals("expired", db.getDataFromId(lastRunPassed).getStatus());
		assertEquals(DAY, alarm(CallAlarmReceiver.class, workdayId).interval);
		ScheduledAlarm preAlarm = alarm(AlarmReceiver.class, workdayId);
		assertEquals(millis(workday.getDatetime()) + DAY - 5 * MINUTE, preAlarm.triggerAtTime);
		assertEquals(DAY, preAlarm.interval);
		// The row that was in its window is still active after the second boot.
		assertEquals("active", db.getDataFromId(inWindow).getStatus());
	}

	@Test
	public void afterABootMonthlyRowsRowsWithRunsUsedAndRowsAheadAreSetAgain() throws Exception {
		// Runs at -10, +20 and +50 days, so the next is 30 days after the start, and its reminder
		// repeats on the same interval.
		DataSource monthly = row("Send SMS", "5550102", at(-10 * DAY), "active");
		monthly.setDelay(30 * DAY);
		monthly.setRepeat(3);
		monthly.setSetRepeat(3);
		monthly.setAlarm(60);
		int monthlyId = (int) db.addSchedule(monthly);
		// Six hourly runs, five of them already made.
		DataSource hourly = row("Place Call", "5550101", at(-270 * MINUTE), "active");
		hourly.setDelay(HOUR);
		// One of six runs is left: after -270, -210, -150, -90 and -30 minutes, the last is 5
		// hours after the start.
		hourly.setRepeat(1);
		hourly.setSetRepeat(6);
		int hourlyId = (int) db.addSchedule(hourly);
		// A future one-time row is armed at its own time, and its reminder 60000 ms earlier.
		DataSource once = row("Place Call", "5550103", at(3 * HOUR), "active");
		once.setAlarm(60);
		int onceId = (int) db.addSchedule(once);
		// Not started yet, so the first run is the stored time.
		DataSource daily = row("Send SMS", "5550104", at(HOUR), "active");
		daily.setDelay(DAY);
		daily.setRepeat(2);
		daily.setSetRepeat(2);
		int dailyId = (int) db.addSchedule(daily);
		boot();

		assertEquals("active", db.getDataFromId(monthlyId).getStatus());
		ScheduledAlarm next = alarm(CallAlarmReceiver.class, monthlyId);
		assertEquals(millis(monthly.getDatetime()) + 30 * DAY, next.triggerAtTime);
		assertEquals(30 * DAY, next.interval);
		assertEquals(30 * DAY, alarm(AlarmReceiver.class, monthlyId).interval);
		assertEquals(millis(hourly.getDatetime()) + 5 * HOUR, alarm(CallAlarmReceiver.class, hourlyId).triggerAtTime);
		assertEquals(millis(once.getDatetime()), alarm(CallAlarmReceiver.class, onceId).triggerAtTime);
		assertEquals(millis(once.getDatetime()) - 60000, alarm(AlarmReceiver.class, onceId).triggerAtTime);
		assertEquals(millis(daily.getDatetime()), alarm(CallAlarmReceiver.class, dailyId).triggerAtTime);
		assertEquals(DAY, alarm(CallAlarmReceiver.class, dailyId).interval);
	}

	/** The phone boots: the boot broadcast reaches the app, which starts its service. */
	private void boot() {
		// The broadcast only asks for the service; Robolectric records that start without running
		// it.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent service = shadowOf((Application) context).getNextStartedService();
		assertEquals(StartAtBootService.class.getName(), service.getComponent().getClassName());
		// Runs the service's start command by hand, so the re-arming happens before the test's
		// assertions.
		Robolectric.buildService(StartAtBootService.class, service).create().startCommand(0, 1);
	}

	@Test
	public void repeatsCountDownAndExpireWhenNoneAreLeft() throws Exception {
		DataSource call = row("Place Call", "5550101", at(HOUR), "deactivated");
		// Two runs a minute apart: each firing takes one off, and the last expires the row and
		// leaves no alarm.
		call.setDelay(MINUTE);
		call.setRepeat(2);
		int id = arm(call);

		fire(alarm(CallAlarmReceiver.class, id));
		assertEquals(1, db.getDataFromId(id).getRepeat());
		assertEquals("active", db.getDataFromId(id).getStatus());
		fire(alarm(CallAlarmReceiver.class, id));
		assertEquals(0, db.getDataFromId(id).getRepeat());
		assertEquals("expired", db.getDataFromId(id).getStatus());
		assertTrue(alarms(CallAlarmReceiver.class).isEmpty());
	}

	@Test
	public void workdaySchedulesAreSkippedOnAWeekend() throws Exception {
		DataSource sms = row("Send SMS", "5550102", at(HOUR), "deactivated");
		sms.setSms("Running late");
		// The workday repeat with three runs left.
		sms.setDelay(-1L);
		sms.setRepeat(3);
		int id = arm(sms);
		// The firing runs with a default zone in which today is Saturday.
		inZone(zoneWhere("EEEE", "Saturday"), () -> fire(alarm(CallAlarmReceiver.class, id)));
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The started notice is still the one shown: no schedule notice replaced it.
		assertEquals("Started CallSchedule Service", shadowOf(manager).getNotification(0).tickerText);
		// The count is unchanged: a skipped day uses no run.
		assertEquals(3, db.getDataFromId(id).getRepeat());
	}

	/**
	 * Like Runnable but allowed to throw, so a checked-exception call such as fire fits in a
	 * lambda.
	 */
	interface Step {
		void run() throws Exception;
	}

	/** Runs the step with the phone's clock showing the time of another zone. */
	private static void inZone(TimeZone zone, Step step) throws Exception {
		// Restored in finally, so a failing step can't leave the JVM default zone changed for
		// later tests.
		TimeZone home = TimeZone.getDefault();
		try {
			TimeZone.setDefault(zone);
			step.run();
		} finally {
			TimeZone.setDefault(home);
		}
	}

	/** A time zone, up to a week ahead of UTC, whose clock now formats to the value. */
	private static TimeZone zoneWhere(String pattern, String value) {
		// Tries offsets one minute apart from UTC upwards. If it is Wednesday 10:00 UTC now,
		// Saturday begins 62 hours ahead, so the loop returns at 3720 minutes.
		for (int minutes = 0; ; minutes++) {
			TimeZone zone = new SimpleTimeZone(minutes * (int) MINUTE, "Elsewhere");
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setTimeZone(zone);
			if (format.format(new Date()).equals(value)) {
				return zone;
			}
		}
	}

	@Test
	public void blockAndAllowListsMatchWholeListedNumbersWithinTheCaller() throws Exception {
		DataSource block = row("Block Calls", "", at(-MINUTE), "active");
		block.setBlockDatetime(at(HOUR));
		block.setBlockMode("Block List");
		// The listed number is longer than the first caller's number.
		block.setBlock("15551234");
		// The listener is built for the stored row and registered by hand, without firing an
		// alarm.
		BlockStateListener blocking = new BlockStateListener(context, (int) db.addSchedule(block));
		manager.listen(blocking, PhoneStateListener.LISTEN_CALL_STATE);
		// 5551234 does not contain the whole of 15551234, so this call is not ended.
		ring("5551234");
		assertEquals(0, phone.endedCalls);
		// The caller's digits, 155512349, contain 15551234, so the call is ended even with "+" and
		// spaces in the number.
		ring("+1 555 1234 9");
		assertEquals(1, phone.endedCalls);
		// Unregistered, so only the allow-list listener acts below.
		manager.listen(blocking, PhoneStateListener.LISTEN_NONE);

		block.setBlockMode("Allow List");
		block.setBlock("5550101");
		// An allow list ends every call except those from the listed numbers.
		manager.listen(new BlockStateListener(context, (int) db.addSchedule(block)), PhoneStateListener.LISTEN_CALL_STATE);
		ring("5550101");
		assertEquals(1, phone.endedCalls);
		ring("5550199");
		assertEquals(2, phone.endedCalls);
		// The ended call is no longer ringing.
		assertFalse(manager.getCallState() == TelephonyManager.CALL_STATE_RINGING);
	}
}
