/*
 * Handles a scheduled broadcast by loading the schedule row whose id arrives in the intent's
 * "data" extra. If the row's status is "active", it carries out the row's action: placing a call,
 * sending an SMS, registering a call-blocking listener, or sending an email on a background task.
 * The call, SMS and email actions follow the same steps: skip on Saturday or Sunday when delay is
 * -1, count down the stored repeat value, then cancel the alarm and mark the row "expired" once
 * the countdown ends. Calls are driven by PhoneStateChangeListener, which dials when the line is
 * idle and adjusts speaker, volume and hangup once the call goes off-hook.
 */
package com.melvotor.calllooper;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CallAlarmReceiver extends BroadcastReceiver {
	private TelephonyManager mTelephonyManager;
	private DataSource mDataSource;
	private DatabaseHandler mDataHandler;
	private Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept in a field because the call listener, the notification helpers and the email task
		// use it after onReceive has returned.
		mContext = context;
		Bundle bundle = intent.getExtras();
		// getInt gives 0 when the extra is absent. The id is also the request code of the alarm's
		// PendingIntent, which the cancel calls below rebuild from the same id and intent.
		int dataId = bundle.getInt("data");
		try {
			mDataHandler = new DatabaseHandler(context, null, null, 0);
			mDataSource = mDataHandler.getDataFromId(dataId);
			
			// An id with no row, or a row with any other status, falls through and does nothing.
			if(mDataSource != null && mDataSource.getStatus().equals("active")){
				if (mDataSource.getAction().equals("Place Call")) {
					Log.d("CallLooper", "Data received for place call");
					int i = 0;
					// A delay of -1 means the schedule only runs on workdays
					if (mDataSource.getDelay() == -1) {
						SimpleDateFormat dateformat = new SimpleDateFormat(
								"EEEE", Locale.US);
						String day = dateformat.format(new Date());

						// Locale.US keeps the day name in English, so comparing with "Saturday"
						// and "Sunday" still works on devices set to other languages.
						if (day.equals("Saturday") || day.equals("Sunday")) {
							Log.d("Workday", "Alarm cancelled");
							return;
						}
					}
					// A repeat of 3 stores 2 and leaves i at 2. A repeat of 1 stores 0 and leaves
					// i at 0, which ends the schedule below. A repeat of 0 writes nothing and
					// leaves i at 0.
					if (mDataSource.getRepeat() > 0) {
						i = mDataSource.getRepeat();
						i--;
						mDataHandler.updateRepeat(dataId, i);
					}
					mTelephonyManager = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					PhoneStateChangeListener pscl = new PhoneStateChangeListener(
							dataId, mDataSource, intent);
					// No call is started here. The listener dials when it sees the idle state,
					// which Android reports as soon as the listener is registered.
					mTelephonyManager.listen(pscl,
							PhoneStateListener.LISTEN_CALL_STATE);
					// With a positive delay or the workday mode, i reaching 0 ends the schedule:
					// the alarm matching this id and intent is cancelled and the row is marked
					// expired. A row whose repeat and delay are both 0 runs once and is only
					// marked expired.
					if (i == 0 && (mDataSource.getDelay() > 0 || mDataSource.getDelay() == -1)) {
						AlarmManager alarmManager = (AlarmManager) context
								.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(PendingIntent.getBroadcast(context,
								dataId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
						mDataHandler.updateStatus(dataId, "expired");
						clearAbortBroadcast();
					} else if (mDataSource.getRepeat() == 0
							&& mDataSource.getDelay() == 0) {
						mDataHandler.updateStatus(dataId, "expired");

					}
				} else if (mDataSource.getAction().equals("Send SMS")) {
					Log.d("CallLooper", "Data received for place SMS");
					int i = 0;
					if (mDataSource.getDelay() == -1) {
						SimpleDateFormat dateformat = new SimpleDateFormat(
								"EEEE", Locale.US);
						String day = dateformat.format(new Date());

						if (day.equals("Saturday") || day.equals("Sunday")) {
							Log.d("Workday", "Alarm cancelled");
							return;
						}
					}
					if (mDataSource.getRepeat() > 0) {
						i = mDataSource.getRepeat();
						i--;
						mDataHandler.updateRepeat(dataId, i);
					}
					// The notification is posted before sending. The text goes to the stored
					// number with null sent and delivery intents, so no send result comes back
					// here.
					sendNotification(context);
					SmsManager smsMgr = SmsManager.getDefault();
					smsMgr.sendTextMessage(mDataSource.getPhnumber(), null,
							mDataSource.getSms(), null, null);
					if (i == 0 && (mDataSource.getDelay() > 0 || mDataSource.getDelay() == -1)) {
						AlarmManager alarmManager = (AlarmManager) context
								.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(PendingIntent.getBroadcast(context,
								dataId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
						mDataHandler.updateStatus(dataId, "expired");
						clearAbortBroadcast();
					} else if (mDataSource.getRepeat() == 0
							&& mDataSource.getDelay() == 0) {
						mDataHandler.updateStatus(dataId, "expired");
					}
				}
				else if (mDataSource.getAction().equals("Block Calls")) {
					Log.d("CallLooper", "Data received for Block Calls");
					if (mDataSource.getDelay() == -1) {
						SimpleDateFormat dateformat = new SimpleDateFormat(
								"EEEE", Locale.US);
						String day = dateformat.format(new Date());

						if (day.equals("Saturday") || day.equals("Sunday")) {
							Log.d("Workday", "Alarm cancelled");
							return;
						}
					}
					// Here the count is only lowered while it is above 1. The row is then reloaded
					// into mDataSource so that the field holds the new count. This branch has no
					// expiry step.
					if(mDataSource.getRepeat()>1) {
						int repeat = mDataSource.getRepeat()-1;
						mDataHandler.updateRepeat(dataId, repeat);
						mDataSource = mDataHandler.getDataFromId(dataId);
					}
					mTelephonyManager = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					// BlockStateListener is given only the context and the row id.
					BlockStateListener bscl = new BlockStateListener(context, dataId);
					mTelephonyManager.listen(bscl, PhoneStateListener.LISTEN_CALL_STATE);

				}
				else if (mDataSource.getAction().equals("Place Email")) {
					Log.d("CallLooper", "Data received for place Email");
					int i=0;
					if (mDataSource.getDelay() == -1) {
						SimpleDateFormat dateformat = new SimpleDateFormat(
								"EEEE", Locale.US);
						String day = dateformat.format(new Date());

						if (day.equals("Saturday") || day.equals("Sunday")) {
							Log.d("Workday", "Alarm cancelled");
							return;
						}
					}
					if (mDataSource.getRepeat() > 0) {
						i = mDataSource.getRepeat();
						i--;
						mDataHandler.updateRepeat(dataId, i);
					}
					
					SendEmailTask sendEmailTask= new SendEmailTask();
					// The send runs off the main thread. The expiry checks below run at once,
					// without waiting for the send to finish.
					sendEmailTask.execute("");
					
					if (i == 0 && (mDataSource.getDelay() > 0 || mDataSource.getDelay() == -1)) {
						AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(PendingIntent.getBroadcast(context,dataId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
						mDataHandler.updateStatus(dataId, "expired");
						clearAbortBroadcast();
					} else if (mDataSource.getRepeat() == 0 && mDataSource.getDelay() == 0) {
						mDataHandler.updateStatus(dataId, "expired");
					}
					
				}
			}

		} catch (Exception e) {
			// Any failure, such as a missing extras bundle or a failing database call, is only
			// logged.
			Log.d("CallLooper", "" + e);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void sendNotification(Context context) {

		Intent myIntent = new Intent(context, HomeActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification n  = new Notification.Builder(context)
			.setContentTitle("Call Looper")
			.setContentText("Schedule: "+mDataSource.getAction()+": "+mDataSource.getPhnumber())
			.setSmallIcon(R.drawable.ic_launcher)
			.setTicker("CallLooper Schedule")
			.setContentIntent(pIntent)
			.build();

			NotificationManager notificationManager = (NotificationManager) context.
					getSystemService(Context.NOTIFICATION_SERVICE);

			// Auto-cancel removes the notification once the user taps it.
			n.flags |= Notification.FLAG_AUTO_CANCEL;

			notificationManager.notify(0, n);
		}
		else {
			Toast.makeText(context,"Call Looper: "+mDataSource.getAction()+": "+mDataSource.getPhnumber(),Toast.LENGTH_SHORT).show();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void sendEmailNotification(Context context) {

		Intent myIntent = new Intent(context, HomeActivity.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			Notification n  = new Notification.Builder(context)
			.setContentTitle("Call Looper")
			.setContentText("Schedule: "+mDataSource.getAction()+": "+mDataSource.getEmail_from())
			.setSmallIcon(R.drawable.ic_launcher)
			.setTicker("CallLooper Schedule")
			.setContentIntent(pIntent)
			.build();

			NotificationManager notificationManager = (NotificationManager) context.
					getSystemService(Context.NOTIFICATION_SERVICE);

			n.flags |= Notification.FLAG_AUTO_CANCEL;

			notificationManager.notify(0, n);
		}
		else {
			Toast.makeText(context,"Call Looper: "+mDataSource.getAction()+": "+mDataSource.getEmail_from(),Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Drives one scheduled call through the call states. callStarted tells apart the idle state
	 * seen before dialing from the idle state seen after the call ends.
	 */
	private class PhoneStateChangeListener extends PhoneStateListener {
		private ITelephony telephonyService;
		private boolean callStarted = false;
		private DataSource dataSource;
		private int dataId;
		private Intent intent;

		public PhoneStateChangeListener(int id, DataSource datasource,
				Intent intent) {
			// These fields are assigned before the reflective lookup, which may fail.
			dataSource = datasource;
			dataId = id;
			this.intent = intent;
			try {
				// ITelephony is only reachable through the hidden getITelephony method
				Class c = mTelephonyManager.getClass();
				Method m = c.getDeclaredMethod("getITelephony");
				m.setAccessible(true);
				telephonyService = (ITelephony) m.invoke(mTelephonyManager);
			} catch (Exception e) {
				e.printStackTrace();
				// If the lookup fails, telephonyService stays null and the timed hangup below is
				// skipped.
				Toast.makeText(mContext, mContext.getString(R.string.ex_telephony),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// Idle after the dialed call means the call has ended: audio returns to normal
				// mode and listening stops. This is reached only when the speaker was used, since
				// otherwise listening already stopped at off-hook.
				if (callStarted) {
					callStarted = false;
					AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					audioManager.setMode(AudioManager.MODE_NORMAL);
					Log.d("CallLooper", "Loudspeaker normal");
					mTelephonyManager.listen(this,
							PhoneStateListener.LISTEN_NONE);
				}
				else {
					Log.d("CallLooper", "Idle");
					sendNotification(mContext);
					Intent intent1 = new Intent(Intent.ACTION_CALL);
					intent1.setData(Uri.parse("tel:"
							+ mDataSource.getPhnumber()));
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent1);
					// Set after dialing, so the next idle is read as the end of this call.
					callStarted = true;
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.d("CallLooper", "Ringing");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d("CallLooper", "OffHook in call");
				// Off-hook is handled only for a call this listener dialed.
				if (callStarted) {
					try {
					    Thread.sleep(1000);
					} catch (InterruptedException ie) {
					}
					if (mDataSource.getSpeaker() == 1) {
						AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
						audioManager.setMode(AudioManager.MODE_IN_CALL);
						audioManager.setSpeakerphoneOn(true);
						boolean isOn = audioManager.isSpeakerphoneOn();
						Log.d("CallLooper", "Speaker activated: " + isOn);
					}
					if(mDataSource.getCallVolume()>0) {
						AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
						// The stored callVolume is passed straight to the voice-call stream as its
						// index. A value of 0 leaves the volume unchanged.
						audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, mDataSource.getCallVolume(), AudioManager.FLAG_SHOW_UI);
						Log.d("CallLooper", "Changed Volume");
					}
					// Without the speaker there is no audio mode to restore at idle, so listening
					// stops here.
					if(mDataSource.getSpeaker() == 0) {
						mTelephonyManager.listen(this,
								PhoneStateListener.LISTEN_NONE);
					}
					// One-shot rows are ended here as well: their alarm is cancelled and the row
					// is marked expired.
					if (mDataSource.getRepeat() == 0
							&& mDataSource.getDelay() == 0) {
						AlarmManager alarmManager = (AlarmManager) mContext
								.getSystemService(Context.ALARM_SERVICE);
						alarmManager.cancel(PendingIntent.getBroadcast(
								mContext, dataId, intent,
								PendingIntent.FLAG_UPDATE_CURRENT));
						mDataHandler.updateStatus(dataId, "expired");
						clearAbortBroadcast();
					}

					// Brings the home screen to the front while the call continues.
					Intent startMain = new Intent(Intent.ACTION_MAIN);
					startMain.addCategory(Intent.CATEGORY_HOME);
					startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(startMain);

					// hangup is in seconds. For example, 30 ends the call after 30,000 ms. Without
					// the telephony service the call can't be ended.
					if (mDataSource.getHangup() > 0 && telephonyService != null) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								telephonyService.endCall();
							}
						}, mDataSource.getHangup() * 1000);
					}
				}
				break;
			}
		}
	}
	/**
	 * Builds and sends the email from the loaded row on a background thread. If the send
	 * succeeded, the email notification is then posted on the main thread. The send field carries
	 * the result between the two steps.
	 */
	private class SendEmailTask extends AsyncTask<String, Void, String> {
		private boolean send = false;
		@Override
		protected String doInBackground(String... params) {
			Mail m = new Mail(mDataSource.getEmail_from(),
					mDataSource.getEmail_password());
			Log.d("CallLooper", "Background: "+mDataSource.getEmail_from());
			// Recipients are split on commas without trimming, so "a, b" gives "a" and " b".
			// Attachments are split with the whitespace around commas removed.
			String[] toArr = mDataSource.getEmail_to().split(",");
			m.setTo(toArr);
			Log.d("CallLooper","To: "+toArr[0]);
			// An empty cc or bcc string leaves that list unset.
			if (!mDataSource.getEmail_cc().equals("")) {
				String[] ccArr = mDataSource.getEmail_cc().split(",");
				m.set_cc(ccArr);
				Log.d("CallLooper","Cc: "+ccArr.toString());
			} 
			if (!mDataSource.getEmail_bcc().equals("")) {
				String[] bccArr = mDataSource.getEmail_bcc().split(",");
				m.set_bcc(bccArr);
				Log.d("CallLooper","Bcc: "+bccArr.toString());
			}
			m.setFrom(mDataSource.getEmail_from());
			m.setSubject(mDataSource.getEmail_subject());
			m.setBody(mDataSource.getEmail_body());
			Log.d("CallLooper","Mail set");
			try {
				Log.d("CallLooper","Mail in try");
				if(!mDataSource.getEmail_attach().equalsIgnoreCase("")) {
					List<String> attachList = Arrays.asList(mDataSource.getEmail_attach().split("\\s*,\\s*"));
					m.addAttachment(attachList);
				}
				if(m.send()) {
					Log.d("CallLooper","Mail send");
					send = true;
				}
			} catch (Exception e) {
				Log.e("MailApp", "Could not send email", e);
			}

			// The return value is fixed; onPostExecute checks the send field instead.
			return "Executed";
		}

		@Override
		protected void onPostExecute(String result) {
			if(send) {
				sendEmailNotification(mContext);
			}
		}

		@Override
		protected void onPreExecute() {}

		@Override
		protected void onProgressUpdate(Void... values) {}
	}
}
