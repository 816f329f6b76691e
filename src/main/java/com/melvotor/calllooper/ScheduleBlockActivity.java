/*
 * Collects the settings of a timed block: a start and end date-time, an optional name, an
 * occurrence interval and a repeat count, which getBlockData packs into a DataSource. onCreate
 * builds the label-to-milliseconds table and wires the views, then in edit mode setupData loads
 * the stored record by the intent's id and fills both the screen and the data fields. The buttons
 * open time, date, name and occurrence pickers; the first three answer through onTimeSet,
 * onDateSet and onNameSet, which update working Date objects and the formatted strings kept for
 * saving. The seek bar feeds the repeat count, and the custom minutes field is read only when
 * getBlockData runs.
 */
package com.melvotor.calllooper;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("SimpleDateFormat")
public class ScheduleBlockActivity extends AbstractAdActivity 
implements View.OnClickListener, CustomTimeDialog.TimeSetListener, CustomDateDialog.DateSetListener,
		CustomNameDialog.NameSetListener, SeekBar.OnSeekBarChangeListener {


	private TextView mStartTime;
	private TextView mEndTime;

	/**
	 * Time ids are routed in onTimeSet and date ids in onDateSet, so each start/end pair must stay
	 * distinct.
	 */
	private static final int START_TIME = 1;
	private static final int END_TIME = 3;
	private static final int START_DATE = 2;
	private static final int END_DATE = 4;
	
	/* Fields that needs to be displayed */
	private TextView mNameText;
	/**
	 * Working dates that the pickers edit piece by piece: a date pick changes only day, month and
	 * year, a time pick only hour and minute, so the two can be chosen in either order.
	 */
	private Date mStartDate;
	private Date mEndDate;
	private Intent mIntent;

	/* Data Fields */
	private String mDataName = "";	
	/**
	 * Formatted as dd-MM-yyyy HH:mm; they stay empty until a picker answers or edit mode loads
	 * them, and getBlockData returns them as they are.
	 */
	private String mDataStartDate = "";
	private String mDataEndDate = "";
	
	/**
	 * Split halves of the stored date-times, filled only by setupData and used only in edit mode
	 * to preset the pickers.
	 */
	private String mSHourMin = "";
	private String mEHourMin = "";
	private String mSOnlyDate = "";
	private String mEOnlyDate = "";
	private String mName;
	
	/**
	 * The occurrence label shown on the button; it is also the key into mDelayList and is compared
	 * against the string resources to pick radio buttons and visibility.
	 */
	private String mDelay = "Only Once";
	/**
	 * Stays 0 for Only once; otherwise it is the seek bar progress plus 2, so the smallest repeat
	 * count is 2.
	 */
	private int mDataRepeat = 0; 
	/**
	 * Delay between repeats in milliseconds, looked up from mDelayList by label, or for custom
	 * time worked out from the minutes field in getBlockData.
	 */
	private Long mDataDelay = 0L;
	private String mMode;
	
	private Button mOccurrence;
	private LinearLayout mRepeat;
	private LinearLayout mCustomRepeat;
	private TextView mRepeatText;
	private SeekBar mSeekBar;
	private EditText mRepeatMin;
	/**
	 * Maps each occurrence label to its delay in milliseconds; labels come from string resources
	 * so they match the radio button texts that are looked up.
	 */
	private HashMap<String, Long> mDelayList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_block);
		
		mStartDate = new Date();
		mEndDate = new Date();
		mIntent = getIntent();
		mMode = mIntent.getStringExtra("mode");
		
		// Built before setupData runs so that both edit loading and the occurrence dialog find
		// every label.
		mDelayList = new HashMap<String,Long>();
		mDelayList.put(getString(R.string.oc_only_once), 0L);
		mDelayList.put(getString(R.string.oc_every_min), 60000L);
		mDelayList.put(getString(R.string.oc_thirty_min), AlarmManager.INTERVAL_HALF_HOUR);
		mDelayList.put(getString(R.string.oc_every_hour), AlarmManager.INTERVAL_HOUR);
		mDelayList.put(getString(R.string.oc_every_day), AlarmManager.INTERVAL_DAY);
		mDelayList.put(getString(R.string.oc_every_workday), -1L);
		mDelayList.put(getString(R.string.oc_every_week), 7 * AlarmManager.INTERVAL_DAY);
		// A month is taken as 30 days.
		mDelayList.put(getString(R.string.oc_every_month), 30 * AlarmManager.INTERVAL_DAY);
		// Custom time holds 0 here; its real delay comes from the minutes field when the data is
		// collected.
		mDelayList.put(getString(R.string.oc_custom_time), 0L);
		
		// Done once here, not in onStart, so returning to the screen keeps values picked since.
		setUpViews(); //views to set up
		if (mMode.equals("edit")) {
			setupData(); // Only run it if in edit mode
		}
	}

	private void setUpViews() {

		mStartTime = (TextView) findViewById(R.id.tvFromDetail);
		mEndTime = (TextView) findViewById(R.id.tvUntilDetail);
		mNameText = (TextView) findViewById(R.id.tvNameDetail);
		Button sTime = (Button) findViewById(R.id.bStartTime);
		Button sDate = (Button) findViewById(R.id.bStartDate);
		Button eTime = (Button) findViewById(R.id.bEndTime);
		Button eDate = (Button) findViewById(R.id.bEndDate);
		Button name = (Button) findViewById(R.id.bSetName);
		sTime.setOnClickListener(this);
		sDate.setOnClickListener(this);
		eTime.setOnClickListener(this);
		eDate.setOnClickListener(this);
		name.setOnClickListener(this);
		
		mOccurrence = (Button) findViewById(R.id.bOccurrence);
		mRepeat =  (LinearLayout) findViewById(R.id.llRepeat);
		mCustomRepeat =  (LinearLayout) findViewById(R.id.llCustomRepeat);
		mRepeatText = (TextView) findViewById(R.id.tvRepeat);
		mSeekBar = (SeekBar) findViewById(R.id.skRepeat);
		mRepeatMin = (EditText) findViewById(R.id.etCustomDelay);
		
		mOccurrence.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);
	}
	
	 /**
     * Display data on the related field based on the data related to this block
     */
	public void setupData() {
		int id = mIntent.getIntExtra("id", 0);
		DatabaseHandler dataHandler = new DatabaseHandler(this, null, null, 0);
		DataSource data = dataHandler.getDataFromId(id);
		if (data != null) {
			mDataStartDate = data.getDatetime();
			mDataEndDate = data.getBlockDatetime();
			// The working dates start at the stored ones, so changing only a time keeps its date.
			try {
				// Must match the pattern onDateSet and onTimeSet write with; on a parse error the
				// working dates keep the moment set in onCreate, while the text fields still show
				// the stored strings.
				SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
				mStartDate = dateFormat.parse(mDataStartDate);
				mEndDate = dateFormat.parse(mDataEndDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			mStartTime.setText(data.getDatetime());
			mEndTime.setText(data.getBlockDatetime());
			mNameText.setText(data.getName());
			
			// Splitting at the first space turns a value in dd-MM-yyyy HH:mm form into its date
			// part before the space and its HH:mm part after it.
			mSHourMin = data.getDatetime().substring(data.getDatetime().indexOf(" ")+1); //After space for hourmin
			mSOnlyDate = data.getDatetime().substring(0,data.getDatetime().indexOf(" ")); //Before space for date
			mEHourMin = data.getBlockDatetime().substring(data.getBlockDatetime().indexOf(" ")+1); //After space for hourmin
			mEOnlyDate = data.getBlockDatetime().substring(0,data.getBlockDatetime().indexOf(" ")); //Before space for date
			
			mName = data.getName();
			mDataName = mName;
			mDataDelay = data.getDelay();
			mDelay = data.getOccurrence();
			mOccurrence.setText(mDelay);
			
			if (!mDelay.equals(getString(R.string.oc_only_once))) {
				mRepeat.setVisibility(View.VISIBLE); //Make repeat visible
				mDataRepeat = data.getRepeat();
				// Progress is the count minus 2, so a stored count of 5 sets progress 3;
				// onProgressChanged then writes the same 5 back.
				mSeekBar.setProgress(mDataRepeat-2); //reverse the -2 to its original number
				mRepeatText.setText("Do It " + mDataRepeat + " times");
			}
			
			if (mDelay.equals(getString(R.string.oc_custom_time))) {
				mCustomRepeat.setVisibility(View.VISIBLE);
				//Makesure showing correct values - value returned is millisec, so need to divide by 60000
				//mDataDelay would have been stored as millisec before
				if (data.getDelay() == 0) {
					mRepeatMin.setText(""+data.getDelay());
				} else {
					// Stored delays are milliseconds, so 900000 shows as 15 minutes.
					mRepeatMin.setText(""+(data.getDelay()/60000));
				}
				
			} else {
				mCustomRepeat.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		switch (id) {
		case R.id.bStartTime:
			
			// Edit mode passes the stored hour and minute so the picker opens on them; new mode
			// lets the dialog choose its own start.
			if (mMode.equals("edit")) {
				//Make sure the time cursor set to the correct value
				//Creating a new dialog
				CustomTimeDialog sTimeDialog = new CustomTimeDialog(this, mSHourMin, START_TIME);
				sTimeDialog.show();	
			} else {
				CustomTimeDialog sTimeDialog = new CustomTimeDialog(this, START_TIME);
				sTimeDialog.show();	
			}
			
			break;

		case R.id.bStartDate:
			
			if (mMode.equals("edit")) {
				CustomDateDialog sDateDialog = new CustomDateDialog(this, mSOnlyDate, START_DATE);
				sDateDialog.show();
			} else {
				CustomDateDialog sDateDialog = new CustomDateDialog(this, START_DATE);
				sDateDialog.show();
			}
			
			break;

		case R.id.bEndTime:
			if (mMode.equals("edit")) {
				CustomTimeDialog eTimeDialog = new CustomTimeDialog(this, mEHourMin, END_TIME);
				eTimeDialog.show();
			} else {
				CustomTimeDialog eTimeDialog = new CustomTimeDialog(this, END_TIME);
				eTimeDialog.show();
			}
			
			break;

		case R.id.bEndDate:
			
			if (mMode.equals("edit")) {			
				CustomDateDialog eDateDialog = new CustomDateDialog(this, mEOnlyDate, END_DATE);
				eDateDialog.show();
			} else {
				CustomDateDialog eDateDialog = new CustomDateDialog(this, END_DATE);
				eDateDialog.show();
			}
			
			break;

		case R.id.bOccurrence:
			AlertDialog.Builder occBuilder = new AlertDialog.Builder(this);
			
			//Inflate a new layout based on the Dialog
			View occView = getLayoutInflater().inflate(R.layout.alert_dialog_repeat, null);
			final RadioGroup repeatGroup = (RadioGroup) occView.findViewById(R.id.rgRepeatGroup);			
			
			// In new mode no button is pre-checked here.
			if (mMode.equals("edit")) {
				//Set check based on the data
				if (mDelay.equals(getString(R.string.oc_only_once))) {
					repeatGroup.check(R.id.rbOnce);
				} else if (mDelay.equals(getString(R.string.oc_every_min))) {
					repeatGroup.check(R.id.rbMin);
				} else if (mDelay.equals(getString(R.string.oc_thirty_min))) {
					repeatGroup.check(R.id.rbThirty);
				} else if (mDelay.equals(getString(R.string.oc_every_hour))) {
					repeatGroup.check(R.id.rbHour);
				} else if (mDelay.equals(getString(R.string.oc_every_day))) {
					repeatGroup.check(R.id.rbDay);
				} else if (mDelay.equals(getString(R.string.oc_every_workday))) {
					repeatGroup.check(R.id.rbWorkDay);
				} else if (mDelay.equals(getString(R.string.oc_every_week))) {
					repeatGroup.check(R.id.rbWeek);
				} else if (mDelay.equals(getString(R.string.oc_every_month))) {
					repeatGroup.check(R.id.rbMonth);
				} else if (mDelay.equals(getString(R.string.oc_custom_time))) {
					repeatGroup.check(R.id.rbCustom);
				}
			} 

			occBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					int selectedId = repeatGroup.getCheckedRadioButtonId();

					RadioButton selected = (RadioButton) repeatGroup.findViewById(selectedId);
					mDelay = selected.getText().toString();
					dialog.dismiss();					
					mOccurrence.setText(mDelay);
					
					// Custom time maps to 0 here, so a custom delay left blank is saved as 0
					// unless edit mode loaded an earlier value.
					mDataDelay = mDelayList.get(mDelay);

					// Every choice other than Only once shows the repeat row and takes its count
					// at once, so leaving the seek bar untouched still saves a count of 2 or
					// whatever it shows.
					if (!mDelay.equals(getString(R.string.oc_only_once))) {
						mRepeat.setVisibility(View.VISIBLE); //Make repeat visible
						// Picking any repeating option takes the count the seek bar shows.
						mDataRepeat = mSeekBar.getProgress() + 2;
					} else {
						// Only once hides the repeat row and stores no repeat count.
						mRepeat.setVisibility(View.GONE);
						mDataRepeat = 0;
					}
					
					if (mDelay.equals(getString(R.string.oc_custom_time))) {
						mCustomRepeat.setVisibility(View.VISIBLE);

					} else {
						mCustomRepeat.setVisibility(View.GONE);
					}							
				}
			});

			occBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			occBuilder.setView(occView);
			occBuilder.setTitle("Occurrence");

			AlertDialog occDialog = occBuilder.create();
			occDialog.show();
			
			break;
		case R.id.bSetName:

			if (mMode.equals("edit")) {
				CustomNameDialog nameDialog = new CustomNameDialog(this, mName);
				nameDialog.show();
			} else {
				CustomNameDialog nameDialog = new CustomNameDialog(this);
				nameDialog.show();
			}				

			break;
		}		
	}

	@Override
	public void onDateSet(ArrayList<Integer> date, CustomDateDialog dialog) {
		// The id the dialog reports decides which working date changes; an unknown id falls
		// through and nothing is updated.
		int id = dialog.getId();

		switch(id) {
		case START_DATE:
			int day = date.get(0);
			int month = date.get(1);
			int year = date.get(2);

			mStartDate.setDate(day);			
			mStartDate.setMonth(month);
			// Date.setYear takes the year minus 1900.
			mStartDate.setYear(year-1900);

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			//Refresh date shown
			mStartTime.setText(dateFormat.format(mStartDate));	
			// The saved string is formatted from the whole working date, so it keeps any time
			// already picked or loaded.
			mDataStartDate = dateFormat.format(mStartDate);
			break;

		case END_DATE:
			int endDay = date.get(0);
			int endMonth = date.get(1);
			int endYear = date.get(2);

			mEndDate.setDate(endDay);			
			mEndDate.setMonth(endMonth);
			mEndDate.setYear(endYear-1900);

			SimpleDateFormat endFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			//Refresh date shown
			mEndTime.setText(endFormat.format(mEndDate));
			mDataEndDate = endFormat.format(mEndDate);
			break;

		default:

			break;
		}		
	}

	@Override
	public void onTimeSet(ArrayList<Integer> time, CustomTimeDialog dialog) {

		int id = dialog.getId();

		switch(id) {
		case START_TIME:

			int hour = time.get(0);
			int min = time.get(1);

			// Only hour and minute change; the day stays as picked, loaded or as set when the
			// screen was created.
			mStartDate.setMinutes(min);
			mStartDate.setHours(hour);

			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			//Refresh date shown
			mStartTime.setText(dateFormat.format(mStartDate));	
			mDataStartDate = dateFormat.format(mStartDate);
			break;

		case END_TIME:
			int endHour = time.get(0);
			int endMin = time.get(1);

			mEndDate.setMinutes(endMin);
			mEndDate.setHours(endHour);

			SimpleDateFormat endFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			//Refresh date shown
			mEndTime.setText(endFormat.format(mEndDate));
			mDataEndDate = endFormat.format(mEndDate);
			break;

		default:

			break;
		}		
	}

	@Override
	public void onNameSet(String name) {
		// An empty name shows the not-set label on screen while the saved name stays empty.
		if (name.equals("")) {
			mNameText.setText(R.string.not_set);
			mDataName = "";
		} else {
			mNameText.setText(name);
			mDataName = name;
		}
	}

	/**
	 * Reads the current fields at call time, so the values reflect the latest picks; the custom
	 * delay is the only value worked out here.
	 */
	public DataSource getBlockData() {
		DataSource data = new DataSource();
		data.setDatetime(mDataStartDate);
		data.setName(mDataName);
		data.setBlockDatetime(mDataEndDate);
		data.setRepeat(mDataRepeat);
		
		//Custom delay comes from the minutes field instead of the preset list
		if (mDelay.equals(getString(R.string.oc_custom_time))) {
			// A blank minutes field keeps the current mDataDelay; otherwise minutes are converted,
			// for example 15 becomes 15 * 60000 = 900000 ms, and that value also replaces
			// mDataDelay.
			if (mRepeatMin.getText().toString().equals("")) {
				data.setDelay(mDataDelay);
			} else {
				mDataDelay = (Long.valueOf(mRepeatMin.getText().toString())*60000);
				data.setDelay(mDataDelay);
			}			
		} else {
			data.setDelay(mDataDelay);
		}
		
		data.setOccurrence(mDelay);		

		return data;
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 0 means 2 times, so a progress of 4 records and shows 6.
		mDataRepeat = progress + 2; //always start from 2
		mRepeatText.setText("Do It " + mDataRepeat + " times");
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		//No implementation
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		//No implementation
	}


}
