/*
 * Runs a three-tab editor for a scheduled email, and on Save it checks the input, stores the
 * schedule and sets system alarms for it. onCreate reads the launch mode, and setUpTabHost starts
 * the email-settings, email-detail and alarm screens as child activities under the tags Tab1 to
 * Tab3, passing each one the same mode and record id. onClick reads values back from those
 * children by tag. In edit mode it falls back to the stored record for any child that is not
 * running. It then writes one DataSource through DatabaseHandler and schedules broadcasts whose
 * request code is the record id. In edit mode, cancelBroadcastReceiver clears the record's earlier
 * alarms before the update, so they are replaced and not doubled.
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

public class PlaceEmailActivity extends ActivityGroup implements View.OnClickListener{
	private TabHost mTabHost;
	/**
	 * Only the value "edit" is tested; any other value takes the new-record path everywhere.
	 */
	private String mMode;
	/**
	 * Kept so later steps can read the "id" extra again.
	 */
	private Intent mIntent;
	/**
	 * Record id in edit mode, 0 if the extra is missing; left at its default of 0 for new records.
	 */
	private int mEditId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_place_call);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mIntent = getIntent();
		mMode = mIntent.getStringExtra("mode");
		// The launching intent must carry a "mode" extra, because equals is called on it directly.
		if(mMode.equals("edit")){
			mEditId = mIntent.getIntExtra("id", 0);
		}
		mTabHost = (TabHost)findViewById(R.id.thTabHost);
		setUpTabHost();
	}
	
	private void setUpTabHost() {
		// Must run before any addTab whose content is an Intent, because the local activity
		// manager is what starts those child activities.
		mTabHost.setup(getLocalActivityManager());
		// The tag strings Tab1 to Tab3 are also the keys onClick passes to getActivity, so
		// renaming a tag means changing both places.
		TabSpec spec1 = mTabHost.newTabSpec("Tab1");
		spec1.setIndicator("", getResources().getDrawable(R.drawable.email_tab_selector));
		Intent mailActivity = new Intent(this,ScheduleEmailActivity.class);
		if(mMode.equals("edit")){
			mailActivity.putExtra("mode", "edit");
			mailActivity.putExtra("id", mIntent.getIntExtra("id", 0));
		}else{
			mailActivity.putExtra("mode", "new");
		}
		spec1.setContent(mailActivity);
		mTabHost.addTab(spec1);
		
		TabSpec spec2 = mTabHost.newTabSpec("Tab2");
		spec2.setIndicator("", getResources().getDrawable(R.drawable.detail_tab_selector));
		Intent detailActivity = new Intent(this,EmailDetailActivity.class);
		if(mMode.equals("edit")){
			detailActivity.putExtra("mode", "edit");
			detailActivity.putExtra("id", mIntent.getIntExtra("id", 0));
		}else{
			detailActivity.putExtra("mode", "new");
		}
		spec2.setContent(detailActivity);
		mTabHost.addTab(spec2);
		
		TabSpec spec3 = mTabHost.newTabSpec("Tab3");
		spec3.setIndicator("", getResources().getDrawable(R.drawable.alarm_tab_selector));
		Intent alarmActivity = new Intent(this,AlarmCallActivity.class);
		if(mMode.equals("edit")){
			alarmActivity.putExtra("mode", "edit");
			alarmActivity.putExtra("id", mIntent.getIntExtra("id", 0));
		}else{
			alarmActivity.putExtra("mode", "new");
		}
		spec3.setContent(alarmActivity);
		mTabHost.addTab(spec3);
		// Runs after all three tabs exist, so that every indicator gets the shared tab_selector
		// background.
		for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++)
		{
			mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_selector);
		}
	}
	@Override
	protected void onStart(){
		super.onStart();
		// Listeners are attached on every start; attaching again simply replaces the same
		// listener.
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
				// Tab1 is the first tab added, so it is the tab shown at first and its activity
				// has been started.
				ScheduleEmailActivity mailActivity = (ScheduleEmailActivity)getLocalActivityManager().getActivity("Tab1");
				DataSource data = mailActivity.getData();
				if(data != null){
					// Sender, password and recipient must all be non-empty; otherwise only the
					// credentials toast appears and the dialog stays open.
					if(!data.getEmail_from().equals("") && !data.getEmail_password().equals("") && !data.getEmail_to().equals("")){
						if(data.getDatetime().equals("")){
							Toast.makeText(this, R.string.forget_datetim, Toast.LENGTH_SHORT).show();
						}else{
							// Parses day-month-year followed by 24-hour time; the same formatter
							// parses the stored datetime again when the alarms are set.
							SimpleDateFormat outputFmt = new SimpleDateFormat("dd-MM-yyyy HH:mm");
							try {
								Date setDate = outputFmt.parse(data.getDatetime());
								Date now = new Date();
								// A time that is not in the future is rejected. Here and on a
								// parse failure, break leaves the switch, so nothing is stored and
								// the dialog stays open.
								if(now.after(setDate)){
									Toast.makeText(this, R.string.invalid_date, Toast.LENGTH_SHORT).show();
									break;
								}
							}catch(ParseException e){
								e.printStackTrace();
								Toast.makeText(this, R.string.ex_date_parse, Toast.LENGTH_SHORT).show();
								break;
							}
							String email_from = data.getEmail_from();
							String email_password = data.getEmail_password();
							String email_to = data.getEmail_to();
							String dateTime = data.getDatetime();
							String name = data.getName();
							String email_cc = data.getEmail_cc();
							String email_bcc = data.getEmail_bcc();
							int repeat = data.getRepeat();
							Long delay = data.getDelay();
							String occurrence = data.getOccurrence();
							Log.d("CallLooper", "PlaceEmail From: "+email_from+" To: "+email_to+
									" Cc: "+email_cc+" Bcc: "+email_bcc+" Datetime: "+dateTime+" Name: "+name
									+" Repeat: "+data.getRepeat()+" Delay "+data.getDelay()+" Occurrence: "+data.getOccurrence());
							// These defaults are saved as they are for a new record whose detail
							// tab activity is not running.
							String email_subject = "";
							String email_body = "";
							String email_attach = "";
							// getActivity returns null for a tab whose activity the local manager
							// has not started, which is why the stored record serves as a
							// fallback.
							EmailDetailActivity detailActivity = (EmailDetailActivity)getLocalActivityManager().getActivity("Tab2");
							if(detailActivity != null){
								DataSource detailData = detailActivity.getEmailData();
								email_subject = detailData.getEmail_subject();
								email_body = detailData.getEmail_body();
								email_attach = detailData.getEmail_attach();
								Log.d("CallLooper", "Email Detail Subject "+email_subject+
										" Body: "+email_body+" Attach: "+email_attach);
							}else if(mMode.equals("edit")){
								DataSource editData = handler.getDataFromId(mEditId);
								email_subject = editData.getEmail_subject();
								email_body = editData.getEmail_body();
								email_attach = editData.getEmail_attach();
								Log.d("CallLooper", "Email Detail Edit Subject "+email_subject+
										" Body: "+email_body+" Attach: "+email_attach);
							}
							// The call-handling values are stored as zero for an email schedule.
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
							// getAlarm is a lead time in seconds; it is multiplied by 1000 below
							// to set the reminder.
							if(alarmActivity != null){
								DataSource alarmData = alarmActivity.getAlarmData();
								Log.d("CallLooper", "Alarm Sec "+alarmData.getAlarm()+" Alarm uri: "+alarmData.getAlarmuri()+
										" Vibrate: "+alarmData.getVibrate());
								alarmTime = alarmData.getAlarm();
								alarmUri = alarmData.getAlarmuri();
								vibrate = alarmData.getVibrate();
							}else if(mMode.equals("edit")){
								DataSource alarmData = handler.getDataFromId(mEditId);
								alarmUri = alarmData.getAlarmuri();
								alarmTime = alarmData.getAlarm();
								vibrate = alarmData.getVibrate();
							}
							// Arguments are positional and must match the order of the DataSource
							// constructor; repeat fills two positions and every saved record
							// starts as "active".
							DataSource finalData = new DataSource("Place Email", "", dateTime,
									occurrence, name, repeat, delay, hangUp, callAnswer, speaker,
									callVolume, hidenr, alarmTime, alarmUri, vibrate, "active",
									0, "", 0, "", "", "", repeat, email_from, email_password, email_to,
									email_cc, email_bcc, email_subject, email_body, email_attach);
							int returnedId;
							if(mMode.equals("edit")){
								// Uses the record as it is before the update, because its alarm
								// value decides whether a reminder alarm exists to cancel; this
								// must happen before updateSchedule overwrites it.
								cancelBroadcastReceiver(mIntent.getIntExtra("id", 0), handler.getDataFromId(mEditId));
								// The id for scheduling comes from the intent, not from this
								// return value, which is only compared with -1.
								returnedId = (int) handler.updateSchedule(finalData,
										mIntent.getIntExtra("id", 0));
								finalData.set_id(mIntent.getIntExtra("id", 0));
							}else{
								returnedId = (int) handler.addSchedule(finalData);
								finalData.set_id(returnedId);
							}
							// -1 marks a failed database write; in that case the ex_sql toast is
							// shown and no alarm is set.
							if(returnedId != -1){
								try {
									Date setDate = outputFmt.parse(finalData.getDatetime());
									// Both broadcasts carry the record id under "data" and use it
									// as request code. Because their target components differ,
									// they are separate PendingIntents, and FLAG_UPDATE_CURRENT
									// refreshes the extras of any existing match.
									Intent i = new Intent(PlaceEmailActivity.this, CallAlarmReceiver.class);
									Bundle bundle = new Bundle();
									bundle.putInt("data", finalData.get_id());
									i.putExtras(bundle);
									Intent alarmReceiver = new Intent(PlaceEmailActivity.this,AlarmReceiver.class);
									Bundle alarmbundle = new Bundle();
									alarmbundle.putInt("data", finalData.get_id());
									alarmReceiver.putExtras(alarmbundle);
									AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
									// Delay chooses the schedule: 0 fires once, -1 repeats daily,
									// and any other value is passed on as the repeat interval in
									// milliseconds.
									if(finalData.getDelay() == 0){
										manager.set(AlarmManager.RTC_WAKEUP, setDate.getTime(),
												PendingIntent.getBroadcast(PlaceEmailActivity.this, finalData.get_id(), i,
														PendingIntent.FLAG_UPDATE_CURRENT));
										if(finalData.getAlarm() != 0){
											// The reminder fires getAlarm seconds early; for
											// example, an alarm value of 300 subtracts 300000 ms,
											// which is five minutes before the scheduled send.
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
											manager.setRepeating(AlarmManager.RTC_WAKEUP, setDate.getTime()-(finalData.getAlarm()*1000),
													AlarmManager.INTERVAL_DAY,
													PendingIntent.getBroadcast(this, finalData.get_id(),alarmReceiver,
															PendingIntent.FLAG_UPDATE_CURRENT));
										}
									}else{
										// For example, a delay of 3600000 repeats the send every
										// hour from the chosen time.
										manager.setRepeating(AlarmManager.RTC_WAKEUP, setDate.getTime(), finalData.getDelay(),
											PendingIntent.getBroadcast(this, finalData.get_id(), i,
													PendingIntent.FLAG_UPDATE_CURRENT));
										if(finalData.getAlarm() != 0){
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
							// Reached after any outcome once input has passed validation,
							// including a database failure or a parse error during scheduling.
							finish();
						}
					}else{
						Toast.makeText(this, R.string.forget_credentials, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.bCancel:
				finish();
				break;
		}
	}
	/**
	 * Rebuilds intents with the same target component and request code as onClick; extras play no
	 * part in PendingIntent matching, so the alarms set earlier are found. The reminder is
	 * cancelled only when the record has a non-zero alarm value.
	 */
	public void cancelBroadcastReceiver(int id,DataSource finalData) {
		if(finalData.getAlarm() != 0){
			Intent alarmReceiver = new Intent(this,AlarmReceiver.class);
			AlarmManager mgrAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			mgrAlarm.cancel(PendingIntent.getBroadcast(this,id,
					alarmReceiver,
					PendingIntent.FLAG_UPDATE_CURRENT));
		}
		Intent i = new Intent(this, CallAlarmReceiver.class);
		AlarmManager mgrAlarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgrAlarm.cancel(PendingIntent.getBroadcast(this, id,
				i,PendingIntent.FLAG_UPDATE_CURRENT));
	}
}
