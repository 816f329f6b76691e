/*
 * Shows a full-screen dialog with three tabs, each an embedded child activity for the call
 * schedule, hang-up options and pre-alarm. On Save it merges their values into one "Place Call"
 * DataSource row. The "mode" and "id" extras of the launching intent go to each child so all tabs
 * open the same record. Save requires a phone number and a future datetime, reads the tabs that
 * were opened and, in edit mode, takes stored values for the rest. After the row is inserted or
 * updated, it schedules an AlarmManager broadcast to CallAlarmReceiver, plus one to AlarmReceiver
 * when a pre-alarm is set, with the row id as request code.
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlaceCallActivity extends ActivityGroup implements View.OnClickListener {

	private TabHost mTabHost;
	/**
	 * Launching intent; its "mode" and "id" extras are read again while building tabs and when
	 * saving.
	 */
	private Intent mIntent;
	private String mMode;
	/**
	 * Row id under edit, used only when mode is "edit".
	 */
	private int mEditId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_place_call);		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		mIntent = getIntent();
		mMode = mIntent.getStringExtra("mode");
		
		// Any mode value other than "edit" is handled as a new record; a missing mode fails at
		// equals.
		if(mMode.equals("edit"))
			mEditId = mIntent.getIntExtra("id", 0);
		
		mTabHost = (TabHost)findViewById(R.id.thTabHost);
		setUpTabHost();
	}

	private void setUpTabHost() {
		
		// Needed before adding tabs whose content is an Intent; the children then belong to this
		// group and are looked up by tag on Save.
		mTabHost.setup(getLocalActivityManager());
		
		/*
		 * Schedule Tab
		 */
		TabSpec tab1 = mTabHost.newTabSpec("Tab1");
		tab1.setIndicator("", getResources().getDrawable(R.drawable.call_tab_selector));
		Intent callActivity = new Intent(this, ScheduleCallActivity.class);
		
		// Forwards the mode, and in edit mode the id, so the child can load the existing record.
		if(mMode.equals("edit")){
			callActivity.putExtra("mode", "edit");
			callActivity.putExtra("id", mIntent.getIntExtra("id", 0));
		}else{
			callActivity.putExtra("mode", "new");
		}
		
		tab1.setContent(callActivity);
		
		mTabHost.addTab(tab1);
		
		/*
		 * Hangup Tab
		 */
		TabSpec tab2 = mTabHost.newTabSpec("Tab2");
		tab2.setIndicator("", getResources().getDrawable(R.drawable.speaker_tab_selector));
		Intent endActivity = new Intent(this, EndCallActivity.class);	
		
		if(mMode.equals("edit")){
			endActivity.putExtra("mode", "edit");
			endActivity.putExtra("id", mIntent.getIntExtra("id", 0));
		}else{
			endActivity.putExtra("mode", "new");
		}
		tab2.setContent(endActivity);
		mTabHost.addTab(tab2);
		
		/*
		 * Alarm Tab
		 */
		TabSpec tab3 = mTabHost.newTabSpec("Tab3");
		tab3.setIndicator("", getResources().getDrawable(R.drawable.alarm_tab_selector));
		Intent alarmActivity = new Intent(this, AlarmCallActivity.class);
		if(mMode.equals("edit")){
			alarmActivity.putExtra("mode", "edit");
			alarmActivity.putExtra("id", mIntent.getIntExtra("id", 0));
		}else{
			alarmActivity.putExtra("mode", "new");
		}		
		
		tab3.setContent(alarmActivity);
		mTabHost.addTab(tab3);
		
		// Applied after all three tabs are added so each indicator gets the common background.
		for (int i=0;i<mTabHost.getTabWidget().getChildCount();i++) 
		{ 
		    mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_selector);
		}
		
	}
	
	
	
	/**
	 * The buttons belong to this group's layout rather than to a tab, so they are wired here on
	 * every start.
	 */
	protected void onStart() {
		super.onStart();
		
		Button bSave = (Button)findViewById(R.id.bSave);
		Button bCancel = (Button)findViewById(R.id.bCancel);
		bSave.setOnClickListener(this);
		bCancel.setOnClickListener(this);
	}
	
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.bSave:
	
			DatabaseHandler db = new DatabaseHandler(this, null, null, 0);
			
			String phNumber = "";
			String dateTime = "";
			String name = "";
			int repeat = 0;
			Long delay = 0L;
			String occurrence = "";
			int hangUp = 0;
			int callAnswer = 0;
			int speaker = 0;
			int callVolume = 0;
			int hidenr = 0;
			int alarmTime = 0;
			String alarmUri = "";
			int vibrate = 0;
			
			// Tab1 is the current tab from the start, so its activity exists; the other tabs are
			// created only when first shown.
			ScheduleCallActivity activity1 = (ScheduleCallActivity)getLocalActivityManager().getActivity("Tab1");
			DataSource field = activity1.getData();
			
			// Number and datetime are checked in order; the first missing one shows a toast and
			// keeps the dialog open.
			if(field.getPhnumber().equals("")){
				Toast.makeText(this, R.string.forget_number, Toast.LENGTH_SHORT).show();
				break;
			}	
			
			if(field.getDatetime().equals("")){
				Toast.makeText(this, R.string.forget_datetim, Toast.LENGTH_SHORT).show();
				break;
			}
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			try{
				Date d = sdf.parse(field.getDatetime());
				Date now = new Date();
				
				// A start time already past is refused, e.g. 09:30 when it is now 10:00.
				if(now.after(d)){
					Toast.makeText(this, R.string.invalid_date, Toast.LENGTH_SHORT).show();
					break;
				}
			}catch(ParseException e){
				e.printStackTrace();
				Toast.makeText(this, R.string.ex_date_parse, Toast.LENGTH_SHORT).show();
				break;
			}
			
			Log.d("CallLooper", "PlaceCall Number: " + field.getPhnumber() + " DateTime: " + field.getDatetime() + 
							" Name: " +field.getName()+ " Repeat: " +field.getRepeat()+ 
							" Delay "+field.getDelay() + " Occurrence: " + field.getOccurrence()); // For Debug
			
			phNumber = field.getPhnumber();
			dateTime = field.getDatetime();
			name 	 = field.getName();
			repeat 	 = field.getRepeat();
			delay	 = field.getDelay();
			occurrence = field.getOccurrence();
			
			EndCallActivity activity2 = (EndCallActivity)getLocalActivityManager().getActivity("Tab2");
			
			// An unopened hang-up tab gives null: edit mode reuses the stored hang-up, speaker and
			// volume, while new mode leaves them 0.
			if(activity2!=null){
				DataSource data = activity2.getHangupData();
				
				Log.d("CallLooper", "Hangup Sec "+data.getHangup()+" Wait for answer: "+callAnswer+" Speaker: "+data.getSpeaker()+" Call Volume: "+data.getCallVolume()+" Hide Number: "+hidenr);
				hangUp 		= data.getHangup();
				speaker		= data.getSpeaker();
				callVolume	= data.getCallVolume();
				
			}else if(mMode.equals("edit")){
				DataSource data = db.getDataFromId(mEditId);
				hangUp 		= data.getHangup();
				speaker		= data.getSpeaker();
				callVolume	= data.getCallVolume();
			}
			
			AlarmCallActivity activity3 = (AlarmCallActivity)getLocalActivityManager().getActivity("Tab3");
			// Same fallback for the pre-alarm tab: stored values when editing, zero and empty when
			// new.
			if(activity3!=null){
				DataSource data = activity3.getAlarmData();
				
				Log.d("CallLooper", "Alarm Sec "+data.getAlarm()+" Alarm uri: "+data.getAlarmuri()+" Vibrate: "+data.getVibrate());
				alarmTime = data.getAlarm();
				alarmUri = data.getAlarmuri();
				vibrate = data.getVibrate();
			}else if(mMode.equals("edit")){
				DataSource data = db.getDataFromId(mEditId);
				alarmUri = data.getAlarmuri();
				alarmTime = data.getAlarm();
				vibrate = data.getVibrate();
			}
		
			DataSource data = new DataSource("Place Call", phNumber, dateTime, occurrence, name, repeat, 
					delay, hangUp, callAnswer, speaker, callVolume, hidenr, alarmTime, alarmUri, 
					vibrate, "active", 0, "", 0, "", "", "", repeat, "", "", "", "", "", "", "", "");
			
			int index = 0;
			// When editing, the old broadcasts are cancelled from the stored row before the
			// update, and the id is kept so the same request codes are reused.
			if(mMode.equals("edit")){
				//cancel old broadcast
				cancelBroadcastReceiver(mIntent.getIntExtra("id", 0), db.getDataFromId(mEditId));
							
				index = (int) db.updateSchedule(data, mIntent.getIntExtra("id", 0));
				data.set_id(mIntent.getIntExtra("id", 0));
			}else{
				index = (int) db.addSchedule(data);
				// The inserted row id becomes the request code and the "data" extra; -1 skips
				// scheduling below.
				data.set_id(index);
			}
			
			
			if (index != -1) {
				try {
					Date date = sdf.parse(data.getDatetime());
					
					Intent intent = new Intent(this, CallAlarmReceiver.class);
					Bundle bundle = new Bundle();
					bundle.putInt("data", data.get_id());
					intent.putExtras(bundle);
					Intent intent2 = new Intent(this, AlarmReceiver.class);
					Bundle bundle2 = new Bundle();
					bundle2.putInt("data", data.get_id());
					intent2.putExtras(bundle2);
					
					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// delay 0 schedules one shot; -1 repeats every INTERVAL_DAY; otherwise delay
					// is the interval in milliseconds.
					if(data.getDelay()==0){
						alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), 
								PendingIntent.getBroadcast(this, data.get_id(), intent,
								PendingIntent.FLAG_UPDATE_CURRENT));
						if(data.getAlarm()!=0){
							// Pre-alarm lead is getAlarm() seconds, e.g. 30 fires 30000 ms before
							// the call.
							alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime()-(data.getAlarm()*1000),
									PendingIntent.getBroadcast(this, data.get_id(), intent2, 
											PendingIntent.FLAG_UPDATE_CURRENT));
						}
					}else{
						if(data.getDelay()==-1){
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, date.getTime(), 
									AlarmManager.INTERVAL_DAY, 
									PendingIntent.getBroadcast(this, data.get_id(), intent, 
											PendingIntent.FLAG_UPDATE_CURRENT));
						}else{
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, date.getTime(), 
									data.getDelay(), PendingIntent.getBroadcast(this, data.get_id(), intent, 
											PendingIntent.FLAG_UPDATE_CURRENT));
						}
						if(data.getAlarm()!=0){
							// The pre-alarm repeats as its call alarm does: daily for workdays (-1).
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, date.getTime()-(data.getAlarm()*1000), 
									data.getDelay()==-1 ? AlarmManager.INTERVAL_DAY : data.getDelay(),
									PendingIntent.getBroadcast(this, data.get_id(), intent2, 
											PendingIntent.FLAG_UPDATE_CURRENT));
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.ex_date_parse, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, R.string.ex_sql, Toast.LENGTH_SHORT).show();
			}
			
	
			// Runs even after a database or parse error toast, closing the dialog without a saved
			// alarm.
			finish();
			
			
			break;
			
		case R.id.bCancel:
			
			finish();
			
			break;
		}
		
	}
	
	/**
	 * A fresh intent without extras still matches the saved PendingIntent, since matching ignores
	 * extras; the AlarmReceiver one is cancelled only when the stored row has a pre-alarm.
	 */
	public void cancelBroadcastReceiver(int index, DataSource data){
		if(data.getAlarm()!=0){
			Intent intent2 = new Intent(this, AlarmReceiver.class);		
			AlarmManager alarmManager2 = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager2.cancel(PendingIntent.getBroadcast(this, index, intent2, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		
		Intent intent = new Intent(this, CallAlarmReceiver.class);		
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(PendingIntent.getBroadcast(this, index, intent, PendingIntent.FLAG_UPDATE_CURRENT));
						
	}

}
