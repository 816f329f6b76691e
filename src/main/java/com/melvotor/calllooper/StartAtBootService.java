package com.melvotor.calllooper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * For each active row, this marks rows whose schedule has passed as "expired". For rows still
 * inside their repeat window, it schedules the next occurrence; rows still ahead get their alarms
 * set again, since a reboot clears them.
 */
public class StartAtBootService extends Service {
	private Cursor mCursor;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		DatabaseHandler dbh = new DatabaseHandler(this, null, null, 0);
		mCursor = dbh.getActiveData();
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		
		while(mCursor.moveToNext()){
	    	try {
	    		Date d1 = sdf.parse((mCursor.getString(mCursor.getColumnIndex("datetime")))); //1st time Schedule Date
	    		
	    		// A passed one-time schedule (repeat 0) is only marked expired.
	    		if(new Date().after(d1) && 
	    			mCursor.getInt(mCursor.getColumnIndex("repeat")) == 0){
	    			dbh.updateStatus(mCursor.getInt(mCursor.getColumnIndex("_id")), "expired");
	    		}
	    		else if(new Date().after(d1) && 
	    			mCursor.getInt(mCursor.getColumnIndex("repeat")) > 0) //current date > date set
            	{
            		Date d2 = sdf.parse((mCursor.getString(mCursor.getColumnIndex("datetime")))); //last repeat Schedule Date
            		int repeat;
    				// Workdays are treated as a fixed 1440-minute step. Weekends are not skipped
    				// here.
    				if(mCursor.getInt(mCursor.getColumnIndex("delay")) == -1){// -1 = workdays
    					repeat = 24 * 60;
            		}
    				else	
    					repeat =(int) (mCursor.getLong(mCursor.getColumnIndex("delay"))/1000/60); //repeat min count
    				

            		//find out last repeat Schedule date: setRepeat is the total count, repeat the runs left;
            		//runs fall at the 1st date plus 0 to setRepeat - 1 steps
            		for(int i=mCursor.getInt(mCursor.getColumnIndex("setRepeat"))
                			;i > 1; i--){
                			// Minutes past 59 roll over into hours and days.
                			d2.setMinutes(d2.getMinutes() + repeat); //1st Schedule call + repeat max
                	}                		
            		

                	if(new Date().after(d2)){//currentdate after last repeat parse date, set expired
                		dbh.updateStatus(mCursor.getInt(mCursor.getColumnIndex("_id")), "expired");	
                	} else { //within last repeat parse date
                		// Parses again because the earlier loop moved d2 to the last run.
                		d2 = sdf.parse((mCursor.getString(mCursor.getColumnIndex("datetime")))); //restart from 1st Schedule Date
                		int temp = mCursor.getInt(mCursor.getColumnIndex("setRepeat"));
                		for(int i=temp; i != 0; i--){
	                		if(new Date().before(d2)){// current date before set date, set alarm
	                			// Passes the cursor while it is still on the current row.
	                			setRescheduleAlarm(mCursor, d2);
	                			break;
	                		}
	                		d2.setMinutes(d2.getMinutes() + repeat); // next schedule set till current date reach
	                	}
                	}
            	}	
	    		else if(!new Date().after(d1)){ // still ahead: set its alarms again
	    			setRescheduleAlarm(mCursor, d1);
	    		}
			} catch (Exception e) {
				Log.d("exception", e+"");
			} 
		}
		mCursor.close();
		
	}

	/**
	 * Each PendingIntent uses the row _id as its request code. With FLAG_UPDATE_CURRENT, a later
	 * call for the same row replaces the earlier one. The call and pre-alarm intents target
	 * different receivers, so they stay separate.
	 */
	public void setRescheduleAlarm(Cursor cursor, Date nextRun) {
		    	// compute time--ALARM
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
				Date storedDate;
				
				try {
					// The one-time alarm fires at the stored datetime, not at nextRun.
					storedDate = sdf.parse(cursor.getString(cursor.getColumnIndex("datetime")));
					
					Intent myIntent = new Intent(StartAtBootService.this, CallAlarmReceiver.class);
					Bundle bundle = new Bundle();
					bundle.putInt("data", cursor.getInt(cursor.getColumnIndex("_id")));
					myIntent.putExtras(bundle);
					
					Intent alarmIntent = new Intent(StartAtBootService.this, AlarmReceiver.class);
					
					Bundle bundle2 = new Bundle();
					bundle2.putInt("data", cursor.getInt(cursor.getColumnIndex("_id")));
					alarmIntent.putExtras(bundle2);
					
					AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					
					if(cursor.getInt(cursor.getColumnIndex("delay")) == 0){ // first only call alarm set
						alarmManager.set( AlarmManager.RTC_WAKEUP, storedDate.getTime(), PendingIntent.getBroadcast(StartAtBootService.this, 
								cursor.getInt(cursor.getColumnIndex("_id")), myIntent,
								PendingIntent.FLAG_UPDATE_CURRENT));
						
						// The alarm column is seconds before the call, so 300 fires 5 min earlier.
						if (cursor.getInt(cursor.getColumnIndex("alarm")) != 0) {// before alarm set
							Log.e("AlarmSet", "Single");
							alarmManager.set( AlarmManager.RTC_WAKEUP, storedDate.getTime()
									- cursor.getInt(cursor.getColumnIndex("alarm")) * 1000, 
									PendingIntent.getBroadcast(StartAtBootService.this, 
											cursor.getInt(cursor.getColumnIndex("_id")), alarmIntent,
											PendingIntent.FLAG_UPDATE_CURRENT));
						}
					}
					else { //repeat call and alarm
						if(cursor.getInt(cursor.getColumnIndex("delay")) == -1){ // workdays repeat call
							// Workday rows repeat every INTERVAL_DAY.
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,  nextRun.getTime(), 
									AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(StartAtBootService.this, 
									cursor.getInt(cursor.getColumnIndex("_id")), myIntent,
									PendingIntent.FLAG_UPDATE_CURRENT));
							Log.d("AlarmSet in Home", "Workday");
						}
						else{
							// For other rows the interval is the stored delay in ms.
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,  nextRun.getTime(),
									cursor.getLong(cursor.getColumnIndex("delay")), 
									PendingIntent.getBroadcast(StartAtBootService.this, cursor.getInt(cursor.getColumnIndex("_id")), myIntent,
									PendingIntent.FLAG_UPDATE_CURRENT));
						}
	
						if (cursor.getInt(cursor.getColumnIndex("alarm")) != 0) {// before alarm set
							Log.e("AlarmSet", "Repeat");
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,  nextRun.getTime()
									- cursor.getInt(cursor.getColumnIndex("alarm")) * 1000,
									cursor.getLong(cursor.getColumnIndex("delay")) == -1 ? AlarmManager.INTERVAL_DAY
											: cursor.getLong(cursor.getColumnIndex("delay")), 
									PendingIntent.getBroadcast(StartAtBootService.this, 
											cursor.getInt(cursor.getColumnIndex("_id")), alarmIntent,
											PendingIntent.FLAG_UPDATE_CURRENT));
						}
					}
	
				} catch (ParseException e) {
					e.printStackTrace();
					Toast.makeText(StartAtBootService.this, R.string.ex_date_parse, Toast.LENGTH_SHORT)
							.show();
				}
	}    

}
