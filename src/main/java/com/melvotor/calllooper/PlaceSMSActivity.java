/*
 * Runs a three-tab editor for a scheduled SMS, and on Save it checks the input, stores the
 * schedule and sets system alarms for it. onCreate reads the launch mode, and setUpTabHost starts
 * the number-and-time, message and alarm screens as child activities tagged Tab1 to Tab3, passing
 * each one the mode and record id. onClick collects values from those children by tag, or from the
 * stored record in edit mode when a child is not running. It then saves one DataSource through
 * DatabaseHandler and schedules broadcasts keyed by the record id. In edit mode,
 * cancelBroadcastReceiver first removes the record's earlier alarms.
 */
package com.melvotor.calllooper;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlaceSMSActivity extends ActivityGroup implements View.OnClickListener{
	private TabHost mTabHost;
	/**
	 * Only "edit" is tested; every other value is handled as a new schedule.
	 */
	private String mode;
	/**
	 * Record id in edit mode, 0 if the extra is missing.
	 */
	private int editId;
	private Intent intent;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_place_call);
		intent = getIntent();
		mode = intent.getStringExtra("mode");
		// The launching intent must carry a "mode" extra, because equals is called on it directly.
		if(mode.equals("edit")){
			editId = intent.getIntExtra("id", 0);
		}
		// dialog box size
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mTabHost = (TabHost)findViewById(R.id.thTabHost);
		setUpTabHost();
	}
	private void setUpTabHost() {
		// Needed before adding tabs with Intent content, because the local activity manager starts
		// them.
		mTabHost.setup(getLocalActivityManager());
		// Tags Tab1 to Tab3 are the keys onClick uses with getActivity.
		TabSpec spec1 = mTabHost.newTabSpec("Tab1");
		spec1.setIndicator("", getResources().getDrawable(R.drawable.speaker_tab_selector));
		Intent smsActivity = new Intent(this,ScheduleSMSActivity.class);
		if(mode.equals("edit")){
			smsActivity.putExtra("mode", "edit");
			smsActivity.putExtra("id", intent.getIntExtra("id", 0));
		}else{
			smsActivity.putExtra("mode", "new");
		}
		spec1.setContent(smsActivity);
		mTabHost.addTab(spec1);
		TabSpec spec2 = mTabHost.newTabSpec("Tab2");
		spec2.setIndicator("", getResources().getDrawable(R.drawable.sms_tab_selector));
		Intent msgarea = new Intent(this,SmsDialog.class);
		if(mode.equals("edit")){
			msgarea.putExtra("mode", "edit");
			msgarea.putExtra("id", intent.getIntExtra("id", 0));
		}else{
			msgarea.putExtra("mode", "new");
		}
		spec2.setContent(msgarea);
		mTabHost.addTab(spec2);
		TabSpec spec3 = mTabHost.newTabSpec("Tab3");
		spec3.setIndicator("", getResources().getDrawable(R.drawable.alarm_tab_selector));
		Intent alarmActivity = new Intent(this,AlarmCallActivity.class);
		if(mode.equals("edit")){
			alarmActivity.putExtra("mode", "edit");
			alarmActivity.putExtra("id", intent.getIntExtra("id", 0));
		}else{
			alarmActivity.putExtra("mode", "new");
		}
		spec3.setContent(alarmActivity);
		mTabHost.addTab(spec3);
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++)
		{
			mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_selector);
		}
	}
	@Override
	protected void onStart(){
		super.onStart();
		Button save = (Button)findViewById(R.id.bSave);
		Button cancel = (Button)findViewById(R.id.bCancel);
		save.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.bSave:
				DatabaseHandler handler = new DatabaseHandler(this,null, null, 0);
				ScheduleSMSActivity smsActivity = (ScheduleSMSActivity)getLocalActivityManager().getActivity("Tab1");
				// Tab1 is the tab shown first, so its activity has been started when Save is
				// pressed.
				DataSource data = smsActivity.getData();
				// A phone number is required before any other check; without one the dialog stays
				// open.
				if(data.getPhnumber().equals("")){
					Toast.makeText(this, R.string.forget_number, Toast.LENGTH_SHORT).show();
				}else{
					if(data.getDatetime().equals("")){
						Toast.makeText(this, R.string.forget_datetim, Toast.LENGTH_SHORT).show();
					}else{
						// Day-month-year with 24-hour time; the same formatter is used again for
						// the alarm time.
						SimpleDateFormat outputFmt = new SimpleDateFormat("dd-MM-yyyy HH:mm");
						try {
							Date setDate = outputFmt.parse(data.getDatetime());
							Date now = new Date();
							// Past or current times are rejected, and break leaves the switch
							// without saving.
							if(now.after(setDate)){
								Toast.makeText(this, R.string.invalid_date, Toast.LENGTH_SHORT).show();
								break;
							}
						}catch(ParseException e){
							e.printStackTrace();
							Toast.makeText(this, R.string.ex_date_parse, Toast.LENGTH_SHORT).show();
							break;
						}
						Log.d("CallLooper", "SendSms Number: "+data.getPhnumber()+" DateTime: "+data.getDatetime()+
								" Name: "+data.getName()+" Repeat: "+data.getRepeat()+" Delay "+data.getDelay()+
								" Occurrence: "+data.getOccurrence());
						String phNumber = data.getPhnumber();
						String dateTime = data.getDatetime();
						String name = data.getName();
						int repeat = data.getRepeat();
						Long delay = data.getDelay();
						String occurrence = data.getOccurrence();
						// Stays empty for a new record whose message tab activity is not running.
						String message = "";
						// getActivity returns null for a tab the local manager has not started,
						// which triggers the stored-record fallback in edit mode.
						SmsDialog messageActivity = (SmsDialog)getLocalActivityManager().getActivity("Tab2");
						if(messageActivity != null){
							message = messageActivity.getMessage();
						}else if(mode.equals("edit")){
							Log.d("EditMode", "Message");
							DataSource editData = handler.getDataFromId(editId);
							message = editData.getSms();
						}
						// The call-handling values are stored as zero for an SMS schedule.
						int hangUp = 0;
						int callAnswer = 0;
						int speaker = 0;
						int callVolume = 0;
						int hidenr = 0;
						String alarmUri = "";
						int alarmTime = 0;
						int vibrate = 0;
						AlarmCallActivity alarmActivity = (AlarmCallActivity)
								getLocalActivityManager().getActivity("Tab3");
						// The alarm tab gives the reminder lead time in seconds, the tone uri and
						// the vibrate flag.
						if(alarmActivity != null){
							DataSource alarmData = alarmActivity.getAlarmData();
							Log.d("Alarm", "Alarm Sec "+alarmData.getAlarm()+" Alarm uri: "+alarmData.getAlarmuri()+
									" Vibrate: "+alarmData.getVibrate());
							alarmTime = alarmData.getAlarm();
							alarmUri = alarmData.getAlarmuri();
							vibrate = alarmData.getVibrate();
						}else if(mode.equals("edit")){
							Log.d("EditMode", "Alarm");
							DataSource alarmData = handler.getDataFromId(editId);
							alarmUri = alarmData.getAlarmuri();
							alarmTime = alarmData.getAlarm();
							vibrate = alarmData.getVibrate();
						}
						// The phone number and message fill their positions and all email
						// positions are empty; the argument order must match the DataSource
						// constructor.
						DataSource finalData = new DataSource("Send SMS", phNumber, dateTime,
								occurrence, name, repeat, delay, hangUp, callAnswer, speaker,
								callVolume, hidenr, alarmTime, alarmUri, vibrate, "active",
								0, message, 0, "", "", "", repeat, "", "", "", "",
								"", "", "", "");
						int returnedId = 0;
						if(mode.equals("edit")){
							// Cancels with the record as stored before this update, because its
							// alarm value decides whether a reminder needs cancelling.
							cancelBroadcastReceiver(intent.getIntExtra("id", 0),handler.getDataFromId(editId));
		    				// The scheduling id comes from the intent; returnedId is only compared
		    				// with -1.
		    				returnedId = (int) handler.updateSchedule(finalData, intent.getIntExtra("id", 0));
		    				finalData.set_id(intent.getIntExtra("id", 0));
		    			}else{
		    				returnedId = (int) handler.addSchedule(finalData);
		    				finalData.set_id(returnedId);
		    			}
		    			// -1 means the database write failed; no alarms are set and the ex_sql
		    			// toast is shown.
		    			if(returnedId != -1){
							try {
								Date setDate = outputFmt.parse(finalData.getDatetime());
								// Action and reminder broadcasts share the record id as request
								// code and "data" extra, but target different receivers, so they
								// stay distinct.
								Intent i = new Intent(this, CallAlarmReceiver.class);
								Bundle bundle = new Bundle();
								bundle.putInt("data", finalData.get_id());
								i.putExtras(bundle);
								Intent alarmReceiver = new Intent(this,AlarmReceiver.class);
								Bundle alarmbundle = new Bundle();
								alarmbundle.putInt("data", finalData.get_id());
								alarmReceiver.putExtras(alarmbundle);
								AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
								// 0 schedules one send, -1 a daily repeat, and any other delay
								// becomes the repeat interval in milliseconds.
								if(finalData.getDelay() == 0){
									manager.set(AlarmManager.RTC_WAKEUP, setDate.getTime(),
											PendingIntent.getBroadcast(this, finalData.get_id(), i,
													PendingIntent.FLAG_UPDATE_CURRENT));
									if(finalData.getAlarm() != 0){
										// The reminder goes off getAlarm seconds early; for
										// example, 60 means 60000 ms, one minute before the send.
										manager.set(AlarmManager.RTC_WAKEUP, setDate.getTime()-(finalData.getAlarm()*1000),
												PendingIntent.getBroadcast(this,finalData.get_id(),alarmReceiver,
														PendingIntent.FLAG_UPDATE_CURRENT));
									}
								}else if(finalData.getDelay() == -1){
									// a delay of -1 means a daily schedule
									manager.setRepeating(AlarmManager.RTC_WAKEUP, setDate.getTime(), AlarmManager.INTERVAL_DAY,
													PendingIntent.getBroadcast(this, finalData.get_id(), i,
															PendingIntent.FLAG_UPDATE_CURRENT));
									if(finalData.getAlarm() != 0){
										Log.e("AlarmSet", "Repeat");
										manager.setRepeating(AlarmManager.RTC_WAKEUP, setDate.getTime()-(finalData.getAlarm()*1000),
												AlarmManager.INTERVAL_DAY,
												PendingIntent.getBroadcast(this, finalData.get_id(),alarmReceiver,
														PendingIntent.FLAG_UPDATE_CURRENT));
									}
								}else{
									// For example, a delay of 1800000 repeats the send every
									// thirty minutes.
									manager.setRepeating(AlarmManager.RTC_WAKEUP, setDate.getTime(), finalData.getDelay(),
											PendingIntent.getBroadcast(this, finalData.get_id(), i,
												PendingIntent.FLAG_UPDATE_CURRENT));
									if(finalData.getAlarm() != 0){
										Log.e("AlarmSet", "Repeat");
										manager.setRepeating(AlarmManager.RTC_WAKEUP, setDate.getTime()-(finalData.getAlarm()*1000),
												finalData.getDelay(),
												PendingIntent.getBroadcast(this, finalData.get_id(),alarmReceiver,
														PendingIntent.FLAG_UPDATE_CURRENT));
									}
								}
							}
							catch(ParseException e){
								e.printStackTrace();
								Toast.makeText(this, R.string.ex_date_parse, Toast.LENGTH_SHORT).show();
							}
						}else{
							Toast.makeText(this, R.string.ex_sql, Toast.LENGTH_SHORT).show();
						}
						// Closes the dialog after any outcome once validation has passed,
						// including a failed write.
						finish();
					}
				}
				break;
			case R.id.bCancel:
				finish();
				break;
		}
	}
	/**
	 * Builds intents matching those scheduled in onClick by component and request code, since
	 * extras are ignored when PendingIntents are matched. The reminder is cancelled only when the
	 * stored alarm value is non-zero.
	 */
	public void cancelBroadcastReceiver(int scheduleId,DataSource finalData) {
		if(finalData.getAlarm() != 0){
			Intent alarmReceiver = new Intent(this,AlarmReceiver.class);
			AlarmManager mgrAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			mgrAlarm.cancel(PendingIntent.getBroadcast(this,scheduleId,
					alarmReceiver,PendingIntent.FLAG_UPDATE_CURRENT));
		}
		Intent i = new Intent(this,
				CallAlarmReceiver.class);
		AlarmManager mgrAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgrAlarm.cancel(PendingIntent.getBroadcast(this, scheduleId,
				i,PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
