package com.melvotor.calllooper;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Activity to edit or schedule a call
 * 
 */
public class ScheduleCallActivity extends Activity implements View.OnClickListener,CustomTimeDialog.TimeSetListener,
																						CustomDateDialog.DateSetListener,
																							CustomNameDialog.NameSetListener,
																							SeekBar.OnSeekBarChangeListener{	
	//Code for phone number intent
	private static final int PICK_CONTACT_REQUEST = 1;
	
	//strings to save phone number and other phone number related things
	private String mPhoneNumber = "";
	/**
	 * The mData fields hold what getData writes to the database. mPhoneNumber also prefills the
	 * edit number dialog.
	 */
	private String mDataNumber = "";
	
	//strings for name dialog
	private String mNameText ="";
	private String mDataName = "";
	
	//strings with the time and dates
	private String mDataDate ="";
	private String mHourMin = "";
	private String mOnlyDate = "";
	
	//strings to save the occurrence
	private String mDelay = "Only Once";
	private String mMode;
	
	//The date object in which the time will be stored
	private Date mDate;
	
	//Buttons, text views and layouts
	private TextView mNumber;
	private TextView mName;
	private TextView mTime;
	private Button mOccurrence;
	private LinearLayout mRepeat;
	private LinearLayout mCustomRepeat;
	private TextView mRepeatText;
	private SeekBar mSeekBar;
	private EditText mRepeatMin;
	
	//Ints and longs used to save data
	private int mDataRepeat = 0;
	private Long mDataDelay = 0L;
	
	//Intent to get data passed as well as hashmap to get delay milliseconds
	private Intent mIntent;
	private HashMap<String, Long> mDelayList; 

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_call);
		
		// Get the Intent that started this activity and extract the string
		mIntent = getIntent();
		mMode = mIntent.getStringExtra("mode");
		
		// mDate starts at the current time (setupData loads the stored one in edit mode). The time
		// and date callbacks each change only their own fields, so setting one keeps the other.
		mDate = new Date();
		
		//Populating the hashmap with the delays
		mDelayList = new HashMap<String, Long>();
		// The keys are the occurrence strings, and they must match the radio button labels
		// exactly, because the OK handler looks up the delay by the checked button's text. A label
		// with no key gives a null delay.
		mDelayList.put(getString(R.string.oc_only_once), 0L);
		mDelayList.put(getString(R.string.oc_every_min), 60000L);
		mDelayList.put(getString(R.string.oc_thirty_min), AlarmManager.INTERVAL_HALF_HOUR);
		mDelayList.put(getString(R.string.oc_every_hour), AlarmManager.INTERVAL_HOUR);
		mDelayList.put(getString(R.string.oc_every_day), AlarmManager.INTERVAL_DAY);
		// Every workday has no fixed interval, so -1 is stored as a marker instead of
		// milliseconds.
		mDelayList.put(getString(R.string.oc_every_workday), -1L);
		mDelayList.put(getString(R.string.oc_every_week), 7 * AlarmManager.INTERVAL_DAY);
		// A month is counted as a flat 30 days.
		mDelayList.put(getString(R.string.oc_every_month), 30 * AlarmManager.INTERVAL_DAY);
		// Custom time starts at 0 ms; getData replaces it with the minutes typed in the custom
		// delay field.
		mDelayList.put(getString(R.string.oc_custom_time), 0L);
		// Done once here, not in onStart, so returning to the screen keeps the user's unsaved edits.
		setUpViews();
		//if editing check data for this id and populate
		if (mMode.equals("edit")){
			setupData();
		}
	}
    
	/**
	 * Set up the views in this layout
	 */
	private void setUpViews() {
		mNumber = (TextView)findViewById(R.id.tvCallDetail);
        mTime = (TextView)findViewById(R.id.tvWhenDetail);
        mName = (TextView)findViewById(R.id.tvNameDetail);
        Button chooseContact = (Button)findViewById(R.id.bContact);
        Button editNumber = (Button)findViewById(R.id.bEditNumber);
        Button setTime = (Button)findViewById(R.id.bSetTime);
        Button setDate = (Button)findViewById(R.id.bSetDate);
        Button setName = (Button)findViewById(R.id.bSetName);
        chooseContact.setOnClickListener(this);
		editNumber.setOnClickListener(this);
		setTime.setOnClickListener(this);
		setDate.setOnClickListener(this);
		setName.setOnClickListener(this);
		mOccurrence = (Button) findViewById(R.id.bOccurrence);
		mRepeat = (LinearLayout) findViewById(R.id.llRepeat);
		mCustomRepeat = (LinearLayout) findViewById(R.id.llCustomRepeat);
		mRepeatText = (TextView) findViewById(R.id.tvRepeat);
		mSeekBar = (SeekBar) findViewById(R.id.skRepeat);
		mRepeatMin = (EditText) findViewById(R.id.etCustomDelay);
		mOccurrence.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(this);
	}

	/**
	 * This is called in edit mode.
	 * This will fetch the data from the database and then
	 * set up the layout with all the data
	 */
	public void setupData(){
		//get the id of data
		int id = mIntent.getIntExtra("id", 0);
		//make data handler object
	    DatabaseHandler dataHandler = new DatabaseHandler(ScheduleCallActivity.this, null, null, 0);
	    // A missing "id" extra defaults to 0. A null result leaves every field at its empty
	    // default.
	    DataSource dataSource = dataHandler.getDataFromId(id);
	    //populate the layouts accordingly
		if (dataSource != null){
			mNumber.setText(dataSource.getPhnumber());
			mPhoneNumber = dataSource.getPhnumber();
			mDataNumber = mPhoneNumber;
			mTime.setText(dataSource.getDatetime());
			mDataDate = dataSource.getDatetime();
			// The working date starts at the stored one, so changing only the time keeps the date.
			try {
				mDate = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(mDataDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// The stored datetime is "dd-MM-yyyy HH:mm", so the text after the first space is the
			// HH:mm part, used to prefill the time dialog.
			mHourMin = dataSource.getDatetime().substring((dataSource.getDatetime().indexOf(" ") + 1));
			// The text before the first space is the dd-MM-yyyy part, used to prefill the date
			// dialog.
			mOnlyDate = dataSource.getDatetime().substring(0, (dataSource.getDatetime().indexOf(" ")));
			mName.setText(dataSource.getName());
			mNameText = dataSource.getName();
			mDataName = dataSource.getName();
			mDataDelay = dataSource.getDelay();
			mDelay = dataSource.getOccurrence();
			mOccurrence.setText(mDelay);
			// Repeat controls stay hidden for only once, and mDataRepeat then stays at its
			// default.
			if (!mDelay.equals(getString(R.string.oc_only_once))){
				mRepeat.setVisibility(View.VISIBLE);
				mDataRepeat = dataSource.getRepeat();
				// The seek bar starts at 2 repeats, so progress is repeats minus 2 (5 repeats
				// gives progress 3).
				mSeekBar.setProgress(mDataRepeat - 2);
				mRepeatText.setText("Do It " + mDataRepeat + " times");
			}
			if (mDelay.equals(getString(R.string.oc_custom_time))){
				mCustomRepeat.setVisibility(View.VISIBLE);
				if (dataSource.getDelay() == 0){
					mRepeatMin.setText(""+dataSource.getDelay());
				} else{
				// The delay is stored in milliseconds and shown in minutes, so 1,800,000 ms shows
				// as 30.
				mRepeatMin.setText(""+dataSource.getDelay()/60000);
				}
			} else{
				mCustomRepeat.setVisibility(View.GONE);
			}
		}	
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.bOccurrence:
				//show different options for occurence in a dialog
				final AlertDialog.Builder occBuilder = new AlertDialog.Builder(ScheduleCallActivity.this);
				LayoutInflater inflater = this.getLayoutInflater();
				final View occView = inflater.inflate(R.layout.alert_dialog_repeat, null);
				final RadioGroup repeatGroup = (RadioGroup) occView.findViewById(R.id.rgRepeatGroup);
				//Check the correct occurrence if edit mode
				if (mMode.equals("edit")){
					if (mDelay.equals(getString(R.string.oc_only_once))){
						repeatGroup.check(R.id.rbOnce);
					} else if (mDelay.equals(getString(R.string.oc_every_min))){
						repeatGroup.check(R.id.rbMin);
					} else if (mDelay.equals(getString(R.string.oc_thirty_min))){
						repeatGroup.check(R.id.rbThirty);
					} else if (mDelay.equals(getString(R.string.oc_every_hour))){
						repeatGroup.check(R.id.rbHour);
					} else if (mDelay.equals(getString(R.string.oc_every_day))){
						repeatGroup.check(R.id.rbDay);
					} else if (mDelay.equals(getString(R.string.oc_every_workday))){
						repeatGroup.check(R.id.rbWorkDay);
					} else if (mDelay.equals(getString(R.string.oc_every_week))){
						repeatGroup.check(R.id.rbWeek);
					} else if (mDelay.equals(getString(R.string.oc_every_month))){
						repeatGroup.check(R.id.rbMonth);
					} else if (mDelay.equals(getString(R.string.oc_custom_time))){
						repeatGroup.check(R.id.rbCustom);
					}
				}
				occBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					// this method is called after the user clicks OK button on dialog.
						//fetch selected occurrence and set it to the button
						int selectedId = repeatGroup.getCheckedRadioButtonId();
						mDelay = ((RadioButton) repeatGroup.findViewById(selectedId)).getText().toString();
						dialog.dismiss();
						mOccurrence.setText(mDelay);
						mDataDelay = mDelayList.get(mDelay);
						//if occurence is not only once set on so user can set repeat
						if (!mDelay.equals(getString(R.string.oc_only_once))){
							mRepeat.setVisibility(View.VISIBLE);
							// Picking any repeating occurrence takes the repeat count the seek bar
							// shows (progress 0 is 2).
							mDataRepeat = mSeekBar.getProgress() + 2;
						} else{
							// Only once hides the repeat row and stores no repeat count.
							mRepeat.setVisibility(View.GONE);
							mDataRepeat = 0;
						}
						//if custom time then show the custom delay field
						if (mDelay.equals(getString(R.string.oc_custom_time))){
							mCustomRepeat.setVisibility(View.VISIBLE);
						} else{
							mCustomRepeat.setVisibility(View.GONE);		
						}
					}
				});
				// Set the negative button and its click listener
				occBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancel the dialog
							dialog.dismiss();
						}
				});
				occBuilder.setView(occView);
				occBuilder.setTitle("Occurrence");
				AlertDialog occDialog = occBuilder.create();
				occDialog.show();
				break;
		case R.id.bSetName:
			//make a new name dialog
			if (mMode.equals("edit")){
				// Edit mode prefills the name dialog with the stored name.
				CustomNameDialog nameDialog = new CustomNameDialog(ScheduleCallActivity.this,mNameText);
				nameDialog.show();
				break;
			}
			CustomNameDialog nameDialog = new CustomNameDialog(ScheduleCallActivity.this);
			nameDialog.show();
			break;
		case R.id.bContact:
			//get number with an intent of pick type from contacts
			Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(pickContact, PICK_CONTACT_REQUEST);
		break;
		case R.id.bEditNumber:
			//Make a edit text dialog to edit number
			AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleCallActivity.this);
			builder.setTitle(getString(R.string.edit_number));
			//Get view from xml and set it as the view of dialog
			LayoutInflater numInflater = this.getLayoutInflater();
			final View view = numInflater.inflate(R.layout.dialog_edit_number, null);
			builder.setView(view);
			//get edit text from view and set it to dialog
			final EditText editNumber = (EditText)view.findViewById(R.id.etEditNumber);
			editNumber.setText(mPhoneNumber);
			builder.setPositiveButton(getString(R.string.ok),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//set the number to the text view and save it in string
					mPhoneNumber = editNumber.getText().toString();
					mNumber.setText(mPhoneNumber);
					mDataNumber = mPhoneNumber;
					dialog.dismiss();
				}
				});
			builder.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//cancel
					dialog.dismiss();		
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		case R.id.bSetTime:
			//open a new time dialog 
			if (mMode.equals("edit")){
				// Edit mode prefills the time dialog with the stored HH:mm part.
				CustomTimeDialog timeDialog = new CustomTimeDialog(ScheduleCallActivity.this,mHourMin);
				timeDialog.show();
				break;
			}
			CustomTimeDialog timeDialog = new CustomTimeDialog(ScheduleCallActivity.this);
			timeDialog.show();
			break;
		case R.id.bSetDate:
			//open a new date dialog
			if (mMode.equals("edit")){
				// Edit mode prefills the date dialog with the stored dd-MM-yyyy part.
				CustomDateDialog dateDialog = new CustomDateDialog(ScheduleCallActivity.this,mOnlyDate);
				dateDialog.show();
				break;
			}
			CustomDateDialog dateDialog = new CustomDateDialog(ScheduleCallActivity.this);
			dateDialog.show();
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		switch (reqCode) {
			case (PICK_CONTACT_REQUEST):
				//if request code equals our request code
				if (resultCode == Activity.RESULT_OK) {
					//get data from the intent and get contact number from it
					Uri contactData = data.getData();
					Cursor c = getContentResolver().query(contactData, null, null, null, null);
					c.moveToFirst();
					// The picked contact's _ID is used to query its phone rows.
					String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					//if contact has a number then show it
					if (hasPhone.equalsIgnoreCase("1"))
					{
						Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
						phones.moveToFirst();
						// "data1" is the Phone.NUMBER column, and only the first phone row is
						// used.
						mPhoneNumber = phones.getString(phones.getColumnIndex("data1"));
						mNumber.setText(mPhoneNumber);
						mDataNumber = mPhoneNumber;
						phones.close();
					} else{
						Toast.makeText(this, R.string.contact_no_number, Toast.LENGTH_SHORT).show();
					}
						c.close();
				} else{
					Toast.makeText(this, R.string.contact_pick_error, Toast.LENGTH_SHORT).show();
				}
			break;
		}
	}

	/* (non-Javadoc)
	 * @see com.melvotor.calllooper.CustomTimeDialog.TimeSetListener#onTimeSet(java.util.ArrayList, com.melvotor.calllooper.CustomTimeDialog)
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onTimeSet(ArrayList<Integer> time,CustomTimeDialog dialog) {
		//set the time to the text view
		int hour = time.get(0);
		int min = time.get(1);
		mDate.setMinutes(min);
		mDate.setHours(hour);
		// This format must stay the same as the one split in setupData and the one in onDateSet.
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		mTime.setText(df.format(mDate));
		mDataDate = df.format(mDate);
	}

	/* (non-Javadoc)
	 * @see com.melvotor.calllooper.CustomDateDialog.DateSetListener#onDateSet(java.util.ArrayList, com.melvotor.calllooper.CustomDateDialog)
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public void onDateSet(ArrayList<Integer> date,CustomDateDialog dialog) {
		//set the date to the date textview
		int day = date.get(0);
			int month = date.get(1);
			int year = date.get(2);
			mDate.setDate(day);
			// java.util.Date months run from 0 to 11, so the value is stored as a zero-based
			// month.
			mDate.setMonth(month);
			// Date.setYear counts years from 1900, so the full year is offset before storing.
			mDate.setYear(year-1900);
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
			mTime.setText(df.format(mDate));
			mDataDate = df.format(mDate);
	}

	@Override
	public void onNameSet(String name) {
		// An empty name clears both the label and the saved name.
		if (name.equals("")){
		    mName.setText("");
			mDataName = "";
		} else{
			//set the name from edit text to the name textview
			mName.setText(name);
			mDataName = name;
		}
		
	}

	/**
	 * @return data that is required to add to the database
	 */
	public DataSource getData(){
		// This builds the record from the mData fields. Only a custom occurrence reads the delay
		// from the text field; all other occurrences use the mapped delay.
		DataSource data = new DataSource();
		data.setPhnumber(mDataNumber);
		data.setDatetime(mDataDate);
		data.setName(mDataName);
		data.setRepeat(mDataRepeat);
		//if custom time then set custom time from the edit text, in minutes
		if (mDelay.equals(getString(R.string.oc_custom_time))){
			// An empty field keeps the current delay: 0 after choosing custom time, or the stored
			// delay in edit mode.
			if (mRepeatMin.getText().toString().equals("")){
				data.setDelay(mDataDelay);
			} else{
			// Minutes typed by the user are turned into milliseconds, so 15 becomes 900,000.
			mDataDelay = Long.valueOf(mRepeatMin.getText().toString())*60000;
			data.setDelay(mDataDelay);} 
		} else{
			data.setDelay(mDataDelay);
		}
		data.setOccurrence(mDelay);
		
		return data;
	}
	
	/**
	 * Progress 0 means 2 repeats, which is the inverse of the offset used in setupData.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		//set the repeat text accordingly
		mDataRepeat = progress + 2;
		mRepeatText.setText("Do It " + mDataRepeat + " times");
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
}
