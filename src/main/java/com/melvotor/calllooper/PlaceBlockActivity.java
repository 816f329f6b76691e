/*
 * Shows a full-screen dialog whose four tabs each embed a child activity: block schedule, SMS
 * reply, block list and pre-alarm. On Save it merges their values into one "Block Calls"
 * DataSource row. The launching intent's "mode" ("edit" or anything else for new) and "id" extras
 * are passed to every child so all tabs work on the same record. Save checks the schedule tab
 * first, then reads the other tabs, using the stored row in edit mode for any tab that was never
 * opened. The row is inserted or updated through DatabaseHandler, then AlarmManager broadcasts to
 * CallAlarmReceiver and AlarmReceiver are set with the row id as request code; an edit cancels the
 * old pair first.
 */
package com.melvotor.calllooper;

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

public class PlaceBlockActivity extends ActivityGroup implements View.OnClickListener{
	
	private TabHost mTabHost;
	/**
	 * Launching intent, kept so setUpTabHost and onClick can read its "mode" and "id" extras
	 * again.
	 */
	private Intent mIntent;
	private String mMode;
	/**
	 * Id of the row being edited; set and read only on the edit paths.
	 */
	private int mEditId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_place_call);		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		mIntent = getIntent();
		mMode = mIntent.getStringExtra("mode");
		
		// mode must be present because equals is called on it directly; any value other than
		// "edit" is handled as a new record.
		if(mMode.equals("edit"))
			mEditId = mIntent.getIntExtra("id", 0);
		
		mTabHost = (TabHost)findViewById(R.id.thTabHost);
		setUpTabHost();
	}


	private void setUpTabHost() {
		
		// Setup with the local activity manager is needed before adding Intent-backed tabs; the
		// group owns each child, which onClick later finds by its tab tag.
		mTabHost.setup(getLocalActivityManager());
		
		/*
		 * Schedule Tab
		 */
		TabSpec tab1 = mTabHost.newTabSpec("Tab1");
		tab1.setIndicator("", getResources().getDrawable(R.drawable.block_tab_selector));
		// Each child gets the same mode and, when editing, the same id, so every tab loads one
		// record.
		Intent callActivity = new Intent(this, ScheduleBlockActivity.class);
		
		mMode = mIntent.getStringExtra("mode");
		if(mMode.equals("edit")){
			callActivity.putExtra("mode", "edit");
			callActivity.putExtra("id", mIntent.getIntExtra("id", 0));
		}else{
			callActivity.putExtra("mode", "new");
		}
		
		tab1.setContent(callActivity);
		
		mTabHost.addTab(tab1);
		
		/*
		 * Block SMS Tab
		 */
		TabSpec tab2 = mTabHost.newTabSpec("Tab2");
		tab2.setIndicator("", getResources().getDrawable(R.drawable.sms_tab_selector));
		Intent blockSmsActivity = new Intent(this, BlockSmsActivity.class);	
		
		if(mMode.equals("edit")){
			blockSmsActivity.putExtra("mode", "edit");
			blockSmsActivity.putExtra("id", mIntent.getIntExtra("id", 0));
		}else{
			blockSmsActivity.putExtra("mode", "new");
		}
		tab2.setContent(blockSmsActivity);
		mTabHost.addTab(tab2);
		
		/*
		 * Block Repeats Tab
		 */
		TabSpec tab3 = mTabHost.newTabSpec("Tab3");
		tab3.setIndicator("", getResources().getDrawable(R.drawable.repeat_tab_selector));
		Intent repeatBlockActivity = new Intent(this, RepeatBlockActivity.class);
		if(mMode.equals("edit")){
			repeatBlockActivity.putExtra("mode", "edit");
			repeatBlockActivity.putExtra("id", mIntent.getIntExtra("id", 0));
		}else{
			repeatBlockActivity.putExtra("mode", "new");
		}
		
		tab3.setContent(repeatBlockActivity);
		mTabHost.addTab(tab3);
		
		/*
		 * Alarm Call Tab
		 */
		TabSpec tab4 = mTabHost.newTabSpec("Tab4");
		tab4.setIndicator("", getResources().getDrawable(R.drawable.alarm_tab_selector));
		Intent alarmActivity = new Intent(this, AlarmCallActivity.class);
		if(mMode.equals("edit")){
			alarmActivity.putExtra("mode", "edit");
			alarmActivity.putExtra("id", mIntent.getIntExtra("id", 0));
		}else{
			alarmActivity.putExtra("mode", "new");
		}		
		
		tab4.setContent(alarmActivity);
		mTabHost.addTab(tab4);
		
		// Runs after all four tabs exist so every indicator view gets the shared background.
		for (int i=0;i<mTabHost.getTabWidget().getChildCount();i++) 
		{ 
		    mTabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tab_selector);
		}
		
	}

	/**
	 * Save and Cancel are in this group's own layout, not inside a tab, so their listeners are
	 * bound here.
	 */
	protected void onStart() {
		super.onStart();
		
		Button bSave = (Button)findViewById(R.id.bSave);
		Button bCancel = (Button)findViewById(R.id.bCancel);
		bSave.setOnClickListener(this);
		bCancel.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.bSave:
	
			DatabaseHandler db = new DatabaseHandler(this, null, null, 0);
			
			String dateTime = "";
			String endDatetime = "";
			String name = "";
			int repeat = 0;
			Long delay = 0L;
			String occurrence = "";
			String block = "";
			int alarmTime = 0;
			int vibrate = 0;
			String alarmUri = "";
			String sms = "";
			int reply = 0;
			String blockMode = "";
			
			// TabHost makes the first added tab current, so Tab1's activity exists here; the other
			// tabs exist only after being shown, which is why they are null-checked below.
			ScheduleBlockActivity activity1 = (ScheduleBlockActivity)getLocalActivityManager().getActivity("Tab1");
			DataSource field = activity1.getBlockData();
			
			// The block window needs both a start and an end; an empty one shows a toast and keeps
			// the dialog open.
			if(field.getDatetime().equals("") || field.getBlockDatetime().equals("")){
				Toast.makeText(this, R.string.forget_datetim, Toast.LENGTH_SHORT).show();
				break;
			}
		
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			try{
				Date start = sdf.parse(field.getDatetime());
				Date end = sdf.parse(field.getBlockDatetime());
				Date now = new Date();
				
				// Refuses the save if either start or end is already past, e.g. a start at 09:30
				// when it is now 10:00; end is not compared with start.
				if(now.after(end) || now.after(start)){
					Toast.makeText(this, R.string.invalid_date, Toast.LENGTH_SHORT).show();
					break;
				}
			}catch(ParseException e){
				e.printStackTrace();
				Toast.makeText(this, R.string.ex_date_parse, Toast.LENGTH_SHORT).show();
				break;
			}
		
			Log.d("CallLooper", "BlockCall: Start Date: " + field.getDatetime() + 
					"End DateTime: " + field.getBlockDatetime() +" Name: " + field.getName() + 
					" Repeat: " +field.getRepeat()+ 
					" Delay "+field.getDelay() + " Occurrence: " + field.getOccurrence()); // For Debug
			
			dateTime 		= field.getDatetime();
			endDatetime		= field.getBlockDatetime();
			name 			= field.getName();
			repeat 			= field.getRepeat();
			delay			= field.getDelay();
			occurrence		= field.getOccurrence();
			
			
			// Null when the SMS tab was never opened; then edit mode keeps the stored sms and
			// reply, and new mode leaves them empty and 0.
			BlockSmsActivity activity2 = (BlockSmsActivity)getLocalActivityManager().getActivity("Tab2");
			
			if(activity2!=null){
				
				sms 		= activity2.getMessage();
				reply		= activity2.getReply();
				
			}else if(mMode.equals("edit")){
				DataSource data = db.getDataFromId(mEditId);
				reply = data.getReply();
				sms = data.getSms();
			}
			
			Log.d("CallLooper", "Reply: "+reply+" Msg: "+sms);
			
			RepeatBlockActivity activity3 = (RepeatBlockActivity)getLocalActivityManager().getActivity("Tab3");
			if(activity3!=null){
				
				DataSource blockData = activity3.getRepeatData();
				
				Log.d("CallLooper"," BlockList: "+blockData.getBlock()+" BlockMode: "+blockData.getBlockMode());
				
				block = blockData.getBlock();
				blockMode = blockData.getBlockMode();
			}else if(mMode.equals("edit")){
				DataSource data = db.getDataFromId(mEditId);
				block = data.getBlock();
				blockMode = data.getBlockMode();
			}
			
			// A block list is required: in new mode an unopened block tab leaves block empty, so
			// the save is refused here.
			if(block.equals("")){
				Toast.makeText(this, R.string.no_number, Toast.LENGTH_SHORT).show();
				break;	
			}
			
			AlarmCallActivity activity4 = (AlarmCallActivity)getLocalActivityManager().getActivity("Tab4");
			if(activity4!=null){
				DataSource data = activity4.getAlarmData();
				
				Log.d("Alarm", "Alarm Sec "+data.getAlarm()+" Alarm uri: "+data.getAlarmuri()+" Vibrate: "+data.getVibrate());
				alarmTime = data.getAlarm();
				alarmUri = data.getAlarmuri();
				vibrate = data.getVibrate();
			}else if(mMode.equals("edit")){
				DataSource data = db.getDataFromId(mEditId);
				alarmUri = data.getAlarmuri();
				alarmTime = data.getAlarm();
				vibrate = data.getVibrate();
			}
			
			
			DataSource data = new DataSource("Block Calls", "", dateTime, occurrence, 
					name, repeat, delay, 0, 0, 0, 0, 0, alarmTime, alarmUri, vibrate, "active", 0, 
					sms, reply, block, endDatetime, blockMode, repeat, "", "", "", "", "", "", "", "");
			
			
			// Result of the insert or update; -1 is handled as a database failure.
			int index = 0;
			// The old alarms are cancelled using the stored row before it is overwritten, since
			// the new schedule may differ; the row keeps its id, so request codes stay the same.
			if(mMode.equals("edit")){
				//cancel old broadcast
				cancelBroadcastReceiver(mIntent.getIntExtra("id", 0), db.getDataFromId(mEditId));
				
				index = (int) db.updateSchedule(data, mIntent.getIntExtra("id", 0));
				data.set_id(mIntent.getIntExtra("id", 0));
			}else{
				index = (int) db.addSchedule(data);
				// The new row id is both the PendingIntent request code and the "data" extra the
				// receivers get.
				data.set_id(index);
			}
			
			
			if (index != -1) {
				try {
					Date date = sdf.parse(data.getDatetime());
					
					// Both intents carry only the row id under "data".
					Intent intent = new Intent(this, CallAlarmReceiver.class);
					Bundle bundle = new Bundle();
					bundle.putInt("data", data.get_id());
					intent.putExtras(bundle);
					Intent intent2 = new Intent(this, AlarmReceiver.class);
					Bundle bundle2 = new Bundle();
					bundle2.putInt("data", data.get_id());
					intent2.putExtras(bundle2);
					
					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// delay 0 gives a single shot at the start time, -1 repeats daily, and any
					// other value is used as the repeat interval in milliseconds.
					if(data.getDelay()==0){
						alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), 
								PendingIntent.getBroadcast(this, data.get_id(), intent,
								PendingIntent.FLAG_UPDATE_CURRENT));
						if(data.getAlarm()!=0){
							// getAlarm() is in seconds: 120 sets the pre-alarm 120000 ms before
							// the start time.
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
			
	
			// Also reached after a database or parse failure, so only the validation breaks above
			// keep the dialog open.
			finish();
			
			
			break;
			
		case R.id.bCancel:
			
			finish();
			
			break;
		}
		
	}

	/**
	 * Matches the pending intents set on Save: PendingIntent matching ignores extras, so a bare
	 * intent to the same receiver with the same request code finds them. The pre-alarm is
	 * cancelled only when the stored row has one.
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
