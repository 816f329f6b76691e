/*
 * Shows the stored schedules in a list and lets the user add, edit, activate, deactivate and
 * delete them, and start or stop their delivery as a whole. Schedules are set here as AlarmManager
 * broadcasts to CallAlarmReceiver and, when a reminder is set, to AlarmReceiver. The schedule id
 * is the request code, so the same intents can be rebuilt later to cancel them. Stopping disables
 * both receivers and records the stop time in the ApplicationPREF preferences. Starting enables
 * them, records the start time, then expires or counts down schedules whose times fell in between.
 * The list cursor and the position-to-id list mArrId are reloaded on each resume and after each
 * change.
 */
package com.melvotor.calllooper;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HomeActivity extends AbstractAdActivity implements View.OnClickListener,
																View.OnLongClickListener{
	private ListView mScheduleList;
	/**
	 * The tag on mService holds the running state. It is "play" while schedules are delivered, and
	 * the button then shows the stop image. It is "stop" while they are paused.
	 */
	private ImageButton mService,mRefresh;
	/**
	 * Row ids of the listed schedules by list position, taken from the adapter each time it is
	 * rebuilt; taps and the context menu turn a position into a schedule id through it.
	 */
	private ArrayList<Integer> mArrId = new ArrayList<Integer>();
	private CustomAlarmListAdapter mListAdpt;
	private DatabaseHandler mDataHandler;
	/**
	 * Owned by this activity: each reload closes the previous cursor before opening a new one, and
	 * onDestroy closes the last.
	 */
	private Cursor mCursor;
	private SharedPreferences mPref;
	private TextView mStopService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_home);
       
        // Opened before createViews because setupHomePage queries the handler to decide whether to
        // show the list or the empty view.
        mDataHandler = new DatabaseHandler(this, null, null, 0);
        mCursor = mDataHandler.getAllData();
        
        createViews();
        
        mPref = getSharedPreferences("ApplicationPREF",MODE_PRIVATE);
        // On later launches the button image, its tag, the receivers and the refresh button follow
        // the saved schedule_start flag, so delivery stays as the user left it.
        if(mPref.getBoolean("activity_executed", false))
        {
        	if(mPref.getBoolean("schedule_start",false))
        	{
        		mService.setBackgroundResource(R.drawable.stop);
        		enableBroadcastReceiver();
        		mService.setTag("play");
        		mStopService.setVisibility(View.GONE);
        		mRefresh.setOnClickListener(this);
        	}
        	else
        	{
        		mService.setBackgroundResource(R.drawable.play);
        		disableBroadcastReceiver();
        		mService.setTag("stop");
        		mStopService.setVisibility(View.VISIBLE);
        		mRefresh.setOnClickListener(null);
        	}
        }
		else // Save defaults for the first time
		{
			// The first launch stores a start time of now and an empty end_date;
			// refreshListOnEnable does nothing until a stop has written end_date.
			SharedPreferences.Editor ed = mPref.edit();
			ed.putBoolean("activity_executed", true);
			ed.putBoolean("schedule_start", false);
			ed.putString("start_date",new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()));
			ed.putString("end_date","");
			ed.commit();
		}       
    }

	@Override

	protected void onResume()
	{
		super.onResume();
		Log.d("Resume","In onResume");
		// Reopens the data so schedules edited in other activities show on return, after
		// releasing the cursor and handler opened before.
		mCursor.close();
		mDataHandler.close();
		mDataHandler = new DatabaseHandler(this, null, null, 0);
		mCursor = mDataHandler.getAllData();
		setUpViews();
	}

	/**
	 * Finds the five toolbar buttons and gives each the same click and long-click handlers, which
	 * tell them apart by view id.
	 */
	private void createViews()
	{
		mService=(ImageButton) findViewById(R.id.ibService); // start and pause service
		ImageButton add=(ImageButton) findViewById(R.id.ibAdd); // add schedule
		mRefresh=(ImageButton) findViewById(R.id.ibRefresh); //refresh
		ImageButton delExp=(ImageButton) findViewById(R.id.ibDelExp); //delete expired
		ImageButton delAll=(ImageButton) findViewById(R.id.ibDelAll); // del all
		
		mStopService = (TextView) findViewById(R.id.tvServiceStop);
		
		mService.setOnClickListener(this);
		add.setOnClickListener(this);
		mRefresh.setOnClickListener(this);
		delAll.setOnClickListener(this);
		delExp.setOnClickListener(this);
		
		mService.setOnLongClickListener(this);
		add.setOnLongClickListener(this);
		mRefresh.setOnLongClickListener(this);
		delAll.setOnLongClickListener(this);
		delExp.setOnLongClickListener(this);
		
		setupHomePage();
		
	}
	
	/**
	 * Rebuilds the list from mCursor and opens the matching editor on a tap; with no schedules the
	 * adapter and listeners are left as they were, and setupHomePage has already hidden the list.
	 */
	private void setUpViews()
	{
		setupHomePage();
	
		
		if(mCursor.getCount() != 0) 
		{

			
			mListAdpt = new CustomAlarmListAdapter(this,mCursor);
			mScheduleList.setAdapter(mListAdpt);
			// Positions from the list are looked up in mArrId, so it must be replaced whenever the
			// adapter is.
			mArrId=mListAdpt.mArrlistId;
			registerForContextMenu(mScheduleList);
			mScheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v, int pos,
						long id) {

					// The row is read again by id so the editor is chosen from the stored action;
					// a null result, such as a row deleted meanwhile, opens nothing.
					DataSource data = mDataHandler.getDataFromId(mArrId.get(pos));
					if(data != null)
					{
						// Each action string selects its editor, which gets mode "edit" and the
						// schedule id to load; an action matching none of the four opens nothing.
						if(data.getAction().equals("Place Call"))
						{
							Intent callActivity = new Intent(HomeActivity.this, PlaceCallActivity.class);
							callActivity.putExtra("mode","edit");
							callActivity.putExtra("id", mArrId.get(pos));
							startActivity(callActivity);
						}
						else if(data.getAction().equals("Send SMS"))
						{
							Intent smsActivity = new Intent(HomeActivity.this, PlaceSMSActivity.class);
							smsActivity.putExtra("mode", "edit");
							smsActivity.putExtra("id", mArrId.get(pos));
							startActivity(smsActivity);
						}
						else if (data.getAction().equals("Block Calls"))
						{
							
							Intent blockActivity = new Intent(HomeActivity.this, PlaceBlockActivity.class);
							blockActivity.putExtra("mode", "edit");
							blockActivity.putExtra("id", mArrId.get(pos));
							startActivity(blockActivity);
						}
						else if(data.getAction().equals("Place Email"))
						{
							Intent emailActivity = new Intent(HomeActivity.this,PlaceEmailActivity.class);
							emailActivity.putExtra("mode", "edit");
							emailActivity.putExtra("id", mArrId.get(pos));
							startActivity(emailActivity);
							
						}
					}
						
				}
			});
			
		}
		
	}
	
	/**
	 * Shows either the app name (no schedules) or the list, with its stopped notice while the
	 * service is stopped. It uses its own cursor and closes it.
	 */
	private void setupHomePage()
	{
		RelativeLayout homeLayout = (RelativeLayout) findViewById(R.id.homelistlayout);
		LinearLayout headerLayout = (LinearLayout) findViewById(R.id.headerlayout);
		// mScheduleList is assigned here, and createViews runs this before setUpViews or
		// refreshList use the field.
		mScheduleList = (ListView) findViewById(R.id.lvSchedules);
		
		Cursor newCursor = mDataHandler.getAllData();
		
		if(newCursor.getCount() == 0)
		{
			findViewById(R.id.appNameText).setVisibility(View.VISIBLE);
			findViewById(R.id.tvServiceStop).setVisibility(View.GONE);
			mScheduleList.setVisibility(View.GONE);
		}
		else
		{
			findViewById(R.id.appNameText).setVisibility(View.GONE);
			// The stopped notice follows the running state that the play/stop button's tag holds.
			findViewById(R.id.tvServiceStop).setVisibility(
					"play".equals(mService.getTag()) ? View.GONE : View.VISIBLE);
			mScheduleList.setVisibility(View.VISIBLE);
		}
		
		newCursor.close();			
		
	}
	
	 @Override
	    public void onCreateContextMenu(ContextMenu menu, View v,
	            ContextMenu.ContextMenuInfo menuInfo) {
	        super.onCreateContextMenu(menu, v, menuInfo);

	        // These titles are what onContextItemSelected branches on, so both places must change
	        // together.
	        menu.add("Activate/Deactivate");
	        menu.add("Delete Schedule");
	    }
	 
	 @Override
	    public boolean onContextItemSelected(MenuItem item) {

	        String mi = item.toString();
	        AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	        // The position of the long-pressed row indexes mArrId to find the schedule id.
	        int pos = menuinfo.position;
	        DataSource data = mDataHandler.getDataFromId(mArrId.get(pos)); //Just to get the status
	        if(mi == "Activate/Deactivate")
	        {
	        	// An active schedule is deactivated and its alarms cancelled; a deactivated one
	        	// gets its alarms set again from its stored time and becomes active. Any other
	        	// status, such as expired, is left as it is.
	        	if(data.getStatus().equals("active"))
	        	{
	        		mDataHandler.updateStatus(mArrId.get(pos), "deactivated"); // Update status as deactivated
	        		cancelBroadcastReceiver(mArrId.get(pos), data.getAlarm()); //Cancel alarm if any
	        	}
	        	else if(data.getStatus().equals("deactivated") 
	        			&& (!data.getStatus().equals("expired")))
	        	{
	        		// The id is set on the record before scheduling, because
	        		// startBroadcastReceiver uses it as the request code and as the extra the
	        		// receivers read.
	        		data.set_id(mArrId.get(pos)); // Set the id of the schedule to be started
	        		startBroadcastReceiver(data); // Start the alarm for the schedule
	        		mDataHandler.updateStatus(mArrId.get(pos), "active"); //Update status as active
	        	}
	        	refreshList();
	        	
	        }
	        else if(mi == "Delete Schedule")
	        {
	        	// Alarms are cancelled before the row is removed, while its id and reminder
	        	// setting are still at hand; setupHomePage then switches to the empty view if this
	        	// was the last schedule.
	        	cancelBroadcastReceiver(mArrId.get(pos),data.getAlarm()); //cancels receiver based on id and alarm
	        	mDataHandler.removeschedule(mArrId.get(pos)); // remove from the database
	        	refreshList();
	        	
	        	setupHomePage();
	        }
	        
	        return true;
	    }
	 
	 /**
	  * Swaps in a fresh cursor, closing the old one first, and when it has rows a new adapter and
	  * id list. With no rows left the list keeps its previous adapter, so the deleting paths
	  * follow this with setupHomePage, which hides the list.
	  */
	 private void refreshList()
	 {
    	 mCursor.close();
    	 mCursor = mDataHandler.getAllData();
    	 if(mCursor.getCount() != 0)
    	 {		  	 			  	 		 
			 // Clearing the adapter first detaches the list from the old, already closed cursor
			 // before the new adapter is set.
			 mScheduleList.setAdapter(null);
			 mListAdpt = new CustomAlarmListAdapter(HomeActivity.this, mCursor);
			 mScheduleList.setAdapter(mListAdpt);
			 mArrId=mListAdpt.mArrlistId;
			 ((BaseAdapter) mScheduleList.getAdapter()).notifyDataSetChanged();
	     	}
    	 Log.d("CallLooper","Refresh list");
	 }
	
	 /**
	  * Turns the schedule's stored time, in dd-MM-yyyy HH:mm form, into alarms. The action
	  * broadcast goes to CallAlarmReceiver and the optional reminder to AlarmReceiver, both
	  * carrying the schedule id under "data". The two PendingIntents share the id as request code
	  * but target different classes, so they stay separate and neither replaces the other.
	  */
	 private void startBroadcastReceiver(DataSource finalData)
	 {
		 SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		  try {
			  Date setDate = dateFormat.parse(finalData.getDatetime());
			  Intent callReceiver = new Intent(HomeActivity.this, CallAlarmReceiver.class);
			  Bundle bundle = new Bundle();
			  bundle.putInt("data", finalData.get_id()); // It has to be retrieved on receipt, so as to start the
			  													//correct service
			  callReceiver.putExtras(bundle);
			  
			  Intent alarmReceiver = new Intent(HomeActivity.this, AlarmReceiver.class);
			  Bundle alarmBundle = new Bundle();
			  alarmBundle.putInt("data",finalData.get_id());
			  alarmReceiver.putExtras(alarmBundle);
			  
			  AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			  		
			  	// A delay of 0 means a one-time schedule and -1 means daily. Any other value is
			  	// the repeat interval in milliseconds and goes to setRepeating unchanged; for
			  	// example, 3600000 repeats hourly.
			  	if(finalData.getDelay() == 0)
			  	{
				     alarmManager.set(AlarmManager.RTC_WAKEUP, setDate.getTime(),
		                     PendingIntent.getBroadcast
		                     (this,finalData.get_id(), callReceiver, PendingIntent.FLAG_UPDATE_CURRENT));
				     
				   // The reminder fires getAlarm() seconds before the schedule time: an alarm of
				   // 300 fires 300000 ms, five minutes, early.
				   if(finalData.getAlarm() != 0) // Only when a reminder alarm is set
				     alarmManager.set(AlarmManager.RTC_WAKEUP, setDate.getTime() - finalData.getAlarm()*1000,
				    		 PendingIntent.getBroadcast(this,finalData.get_id(), alarmReceiver, 
				    				 PendingIntent.FLAG_UPDATE_CURRENT));     
			  	}
			  	else
			  	{
			  		if(finalData.getDelay() == -1L) // Daily repetition
			  		{
			  			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, setDate.getTime(),
			  					AlarmManager.INTERVAL_DAY, 
			  					PendingIntent.getBroadcast(this, finalData.get_id(), callReceiver, 
			  							PendingIntent.FLAG_UPDATE_CURRENT));
			  		}
			  		else
			  		{
			  			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, setDate.getTime(),
			  				finalData.getDelay(), PendingIntent.getBroadcast(this, finalData.get_id(), 
			  						callReceiver, PendingIntent.FLAG_UPDATE_CURRENT));
			  		}
			  		// For repeating schedules too, the reminder is a single alarm before the first
			  		// time only; later repetitions get none from here.
			  		if (finalData.getAlarm() != 0)
			  		{
			  			alarmManager.set(AlarmManager.RTC_WAKEUP, setDate.getTime() - finalData.getAlarm()*1000,
			   		PendingIntent.getBroadcast(this,finalData.get_id(), alarmReceiver, PendingIntent.FLAG_UPDATE_CURRENT)); 
			  		}
			  	}
			 
		  }
		catch (ParseException e) {
			// A time that does not parse schedules nothing and only shows a toast; the activate
			// branch still marks the schedule active afterwards.
			e.printStackTrace();
			Toast.makeText(this, R.string.ex_date_parse,Toast.LENGTH_SHORT).show();
		}
	 }
	 
	 /**
	  * Builds PendingIntents equal to those from startBroadcastReceiver, with the same request
	  * code and target class, so AlarmManager.cancel finds and removes them. Extras are not part
	  * of that match, so none are added. The reminder is cancelled only when alarm is nonzero, the
	  * same condition under which it was set.
	  */
	 private void cancelBroadcastReceiver(int id,int alarm)
	 {
		  Intent callReceiver = new Intent(HomeActivity.this, CallAlarmReceiver.class);
		  AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		  	alarmManager.cancel(PendingIntent.getBroadcast(this, id, callReceiver, 
		  			PendingIntent.FLAG_UPDATE_CURRENT));
		  	if(alarm != 0) //Cancel the Alarm Broadcast Receiver
		  	{
		  		Intent alarmReceiver = new Intent(HomeActivity.this,AlarmReceiver.class);
		  		alarmManager.cancel(PendingIntent.getBroadcast(this, id, alarmReceiver,
		  				PendingIntent.FLAG_UPDATE_CURRENT));
		  	}
		  Log.d("CallLooper","Cancelled Receiver for "+id);
	 }
	 /**
	  * Turns off both receiver components without killing the app. While they are disabled, alarms
	  * that fire are not delivered to them, so stopping pauses every schedule without cancelling
	  * its registered alarms.
	  */
	 private void disableBroadcastReceiver()
	 {
		// Disabling the CallReceiver
		  	ComponentName callReceiver = new ComponentName(this, CallAlarmReceiver.class);
			PackageManager pm = getPackageManager();
			pm.setComponentEnabledSetting(callReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
			                PackageManager.DONT_KILL_APP);
			
		// Disabling the AlarmReceiver
			ComponentName alarmReceiver = new ComponentName(this, AlarmReceiver.class);
			pm.setComponentEnabledSetting(alarmReceiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 
					PackageManager.DONT_KILL_APP);
		
		  Log.d("CallLooper","Disabled the service");
		  	
			
	 }
	 /**
	  * Brings active schedules up to date after a pause, using end_date as the stop time and
	  * start_date as the restart time. Both must be set, so nothing happens before the first stop.
	  * Rows from getActiveData are walked once and the cursor is closed at the end.
	  */
	 private void refreshListOnEnable()
	 {
		 mPref = getSharedPreferences("ApplicationPREF", MODE_PRIVATE);
		 String start_date = mPref.getString("start_date","");
		 String end_date = mPref.getString("end_date","");
		 SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		 if((!start_date.equals("")) && (!end_date.equals("")))
		 {
			 Log.e("Stopped at",""+end_date);
			 Log.e("Started at",""+start_date);
			 try {
				Date start = dateFormat.parse(start_date);
				Date end = dateFormat.parse(end_date);
				Cursor cursor = mDataHandler.getActiveData(); //Cursor for the active elements on the DB 
				Log.e("Cursor",""+(cursor == null));
				int temp,repeat,delayMin;
				if(cursor.getCount() != 0)
				{
					cursor.moveToFirst();
						do
						{
							Date set = dateFormat.parse(cursor.getString(cursor.getColumnIndex("datetime")));
							Log.e("Set Date",""+set);
							// A one-time schedule whose time is before the restart is marked
							// expired and its alarms cancelled, whether it fell inside the pause
							// or earlier.
							if(set.before(start) && cursor.getInt(cursor.getColumnIndex("repeat")) == 0) // For Single time events
							{
								 										 
								mDataHandler.updateStatus(cursor.getInt(cursor.getColumnIndex("_id")), "expired");
								cancelBroadcastReceiver(cursor.getInt(cursor.getColumnIndex("_id")),cursor.getInt(cursor.getColumnIndex("alarm")));
								Log.e("Status expired for single time","776");
							}
							else if (set.before(start) && cursor.getInt(cursor.getColumnIndex("repeat")) > 0)
							{
								// The interval is turned into minutes to step the time: -1 (daily)
								// becomes 1440, and 1800000 ms becomes 30.
								if(cursor.getLong(cursor.getColumnIndex("delay")) == -1L)
			  					{
									delayMin = 1440;
			  					}
								else
								{
									delayMin = (int) (cursor.getLong(cursor.getColumnIndex("delay"))/1000/60);
									//minutes from millisec
								}
								Log.e("DelayMin",""+delayMin);
								repeat = cursor.getInt(cursor.getColumnIndex("repeat"));
								temp = cursor.getInt(cursor.getColumnIndex("setRepeat"));
								// Replays setRepeat occurrences from the first time, stepping by
								// delayMin each pass, and counts those strictly between the stop
								// and the restart as missed. With stop 10:00, restart 12:00, first
								// time 09:30, step 30 and setRepeat 6, the times 10:30, 11:00 and
								// 11:30 count, so repeat drops by 3.
								while(temp != 0)
								{
									if(set.after(end) && set.before(start))
									{
										repeat--;
										Log.e("Repeat minus",""+repeat);
										// Each missed occurrence is written back at once, and when
										// the remaining count reaches zero the schedule is expired
										// and its alarms cancelled.
										mDataHandler.updateRepeat(cursor.getInt(cursor.getColumnIndex("_id")),repeat);
										if(repeat == 0)
										{
											mDataHandler.updateStatus(cursor.getInt(cursor.getColumnIndex("_id")), "expired");
											cancelBroadcastReceiver(cursor.getInt(cursor.getColumnIndex("_id")),cursor.getInt(cursor.getColumnIndex("alarm")));
											Log.e("Status expired for single time","803");
										}
									}
									// Date.setMinutes with a value past 59 rolls over into the
									// next hours and days, so this moves set forward by the whole
									// interval.
									set.setMinutes(set.getMinutes()+delayMin); // To simulate the repetition
									Log.e("New Set",""+set);
									temp--;
								}
							}
							
						}while (cursor.moveToNext());
				}
				cursor.close();
				
				
			}
			catch (ParseException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.ex_date_parse,Toast.LENGTH_SHORT).show();
			}
			 
		 }
		 
	 }
	 
	 /**
	  * Re-enables both receivers so alarms that are still registered are delivered to them again.
	  */
	 private void enableBroadcastReceiver()
	 {
		// Enabling the CallReceiver
		  	ComponentName callReceiver = new ComponentName(this, CallAlarmReceiver.class);
			PackageManager pm = getPackageManager();
			pm.setComponentEnabledSetting(callReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
			                PackageManager.DONT_KILL_APP);
		
	  	// Enabling the AlarmReceiver 
			ComponentName alarmReceiver = new ComponentName(this, AlarmReceiver.class);
			pm.setComponentEnabledSetting(alarmReceiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 
					PackageManager.DONT_KILL_APP);
		
		  Log.d("CallLooper","Enabled the service");
	 }
	 
	 
	@Override
	public void onClick(View view) {
		 // Every toolbar button lands here; the view id picks the action.
		 switch(view.getId())
		 {
		 	case R.id.ibService:
		 		mPref = getSharedPreferences("ApplicationPREF", MODE_PRIVATE);
		 		// A "stop" tag means delivery is paused, so this press starts it; any other tag
		 		// stops it.
		 		if(mService.getTag().toString().equals("stop"))
			 	 {
			 		 	Intent intent = new Intent(HomeActivity.this, HomeActivity.class);
			 		 	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 		    // Tapping the notification reopens this activity.
			 		    PendingIntent pIntent = PendingIntent.getActivity(HomeActivity.this, 0, intent, 0);
			 		    
			 		 // Notification.Builder.build() needs Jelly Bean, so older systems get a toast
			 		 // instead of a notification.
			 		 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			 		 {
			 		    Notification noti = new Notification.Builder(HomeActivity.this)
			 		        .setContentTitle("Call Schedule")
			 		        .setContentText("")
			 		        .setSmallIcon(R.drawable.ic_launcher)
			 		        .setTicker("Started CallSchedule Service")
			 		        .setContentIntent(pIntent).build();
			 		    
			 		     NotificationManager notificationManager =
	 		                 (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			 		    
			 		   noti.flags |= Notification.FLAG_AUTO_CANCEL;
			 		   // Posted with id 0, the same id the stop branch cancels.
			 		   notificationManager.notify(0, noti);		 		   
			 		 }		
			 		 else
			 		 {
			 			 Toast.makeText(this, "Call Looper: Started Service",Toast.LENGTH_SHORT).show();
			 		 }
			 		mService.setBackgroundResource(R.drawable.stop);
			 		enableBroadcastReceiver();
			 		mService.setTag("play");
			 		 
			 		// start_date is committed before refreshListOnEnable runs, because that method
			 		// reads it back from the preferences as the restart time.
			 		SharedPreferences.Editor ed = mPref.edit();
					ed.putBoolean("schedule_start", true);
					ed.putString("start_date",new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()));
					ed.commit();
					Log.e("Pref Start Date",""+mPref.getString("start_date","default"));
					mStopService.setVisibility(View.GONE);
					
					refreshListOnEnable();
					mRefresh.setOnClickListener(this);
			 	}
			 	else
			 	{
			 		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(0);
			 		mService.setBackgroundResource(R.drawable.play);
			 		disableBroadcastReceiver();
			 		mService.setTag("stop");
			 		
			 		SharedPreferences.Editor ed = mPref.edit();	
			 		ed.putBoolean("schedule_start", false);
			 		// end_date marks the start of the pause; on the next start, occurrences after
			 		// it and before the restart count as missed.
			 		ed.putString("end_date",new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()));
			 		mStopService.setVisibility(View.VISIBLE);
			 		ed.commit();
			 		Log.e("Pref End Date",""+mPref.getString("end_date","default"));
			 		mRefresh.setOnClickListener(null); // Onclick of the refresh button disabled
			 	}
		 		break;
		 		
		 	
		 	case R.id.ibAdd:
		 		AlertDialog.Builder builder = new AlertDialog.Builder(this);		 		
		 		final View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_action, null);
		 		final RadioGroup actionGroup = (RadioGroup)dialogView.findViewById(R.id.rgActionGroup);
		 		final String[] actionDesc = getResources().getStringArray(R.array.action_desc);
		 		
		 		// Choosing an action only shows its description; the editor opens on OK. The
		 		// description array is read at indexes 0, 2, 3 and 4 for call, SMS, block and
		 		// email.
		 		actionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						String actionToast = "";
						switch(checkedId)
						{
							case R.id.rbCall:
								actionToast = actionDesc[0];
								break;
								
							case R.id.rbSms:
								actionToast = actionDesc[2];
								break;
								
							case R.id.rbBlock:
								actionToast = actionDesc[3];
								break;
								
							case R.id.rbEmail:
								actionToast = actionDesc[4];
								break;
							
						}
						
						Toast.makeText(HomeActivity.this, actionToast, Toast.LENGTH_SHORT).show();
						
					}
				});
		 		
		 		builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						// Opens the editor for the checked action in mode "new", with no id. With
						// nothing checked the id is -1, no case matches and nothing opens.
						switch(actionGroup.getCheckedRadioButtonId())
						{
							case R.id.rbCall:
								dialog.dismiss();
								Intent callActivity = new Intent(HomeActivity.this,PlaceCallActivity.class);
								callActivity.putExtra("mode", "new");
								startActivity(callActivity);
								break;
								
							case R.id.rbSms:
								dialog.dismiss();
								Intent smsActivity = new Intent(HomeActivity.this,PlaceSMSActivity.class);
								smsActivity.putExtra("mode", "new");
								startActivity(smsActivity);
								break;
								
							case R.id.rbBlock:
				 				dialog.dismiss();
			 					Intent blockActivity = new Intent(HomeActivity.this, PlaceBlockActivity.class);
			 					blockActivity.putExtra("mode", "new");
			 					startActivity(blockActivity);
			 					break;
			 					
							case R.id.rbEmail:
								dialog.dismiss();
								Intent emailActivity = new Intent(HomeActivity.this, PlaceEmailActivity.class);
								emailActivity.putExtra("mode", "new");
								startActivity(emailActivity);
								break;							
							
						}
						
					}
				});
		 		
		 		builder.setNegativeButton(getString(R.string.cancel),
		 				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		 		
		 		builder.setView(dialogView);
		 		builder.setTitle(R.string.choose_activity);
		 		AlertDialog dialog = builder.create();
		 		dialog.show();
		 		break;
		 	case R.id.ibRefresh:
		 		refreshList();
		 		Toast.makeText(this, "Schedule Refreshed", Toast.LENGTH_SHORT).show();
		 		break;
		 	case R.id.ibDelExp:
		 		// removeexpschedule returns the number of rows it deleted, which the toast then
		 		// shows.
		 		int itemnum = mDataHandler.removeexpschedule();
		 		refreshList();
		 		
		 		setupHomePage();		 		
		 		Toast.makeText(this, "Deleted "+itemnum+" item(s) from the database", Toast.LENGTH_SHORT).show();
		 		break;
		 	case R.id.ibDelAll:
		 		AlertDialog.Builder confirm = new AlertDialog.Builder(this);
		 		confirm.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int itemnum = 0;
						// Cancels the alarms of every active schedule first, while their ids and
						// reminder settings can still be read, then deletes all rows. If
						// getActiveData returns null, nothing is deleted and the count stays 0.
						Cursor activedata=mDataHandler.getActiveData();
						if(activedata !=null)
						{
							while(activedata.moveToNext())
							{
								cancelBroadcastReceiver(activedata.getInt
										(activedata.getColumnIndex("_id")), 
										activedata.getInt(activedata.getColumnIndex("alarm")));
							}
							activedata.close();
						 	itemnum = mDataHandler.removeAllschedule();							
						}
						refreshList();
						setupHomePage();
						Toast.makeText(HomeActivity.this, "Deleted "+itemnum+" item(s) from the database", Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						
					}
				});
		 		
		 		confirm.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		 		confirm.setMessage("Delete all schedules");
		 		confirm.show();
		 		break;
		 }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//the cursors have to be closed to avoid memory leaks
		mCursor.close();
	}
	
	@Override
	public boolean onLongClick(View view) {
		// Each button's long press shows its description string as a toast; a view not listed
		// would show an empty one.
		String desc = "";
		switch(view.getId())
		{
			case R.id.ibService:
				desc = getString(R.string.ib_service);
				break;
			case R.id.ibAdd:
				desc = getString(R.string.ib_add);
				break;
			case R.id.ibRefresh:
				desc = getString(R.string.ib_refresh);
				break;
			case R.id.ibDelExp:
				desc = getString(R.string.ib_del_exp);
				break;
			case R.id.ibDelAll:
				desc = getString(R.string.ib_del_all);
				break;
		}
		Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
		// The long press is consumed, so the button's click action does not run on release.
		return true;
	}

}
