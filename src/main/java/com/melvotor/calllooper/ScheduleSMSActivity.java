/*
 * Screen for creating or editing one scheduled entry: a phone number, a date and time, an optional
 * name, and an occurrence with a repeat count and delay. Button clicks open the contact picker or
 * small dialogs. The dialogs report back through onTimeSet, onDateSet and onNameSet or through the
 * OK listeners defined here, which write the mData fields, and getData packs those fields into a
 * DataSource. The "mode" extra decides whether onCreate loads a stored row by its "id" extra and
 * whether the dialogs open prefilled. mDate is the shared working date; the time and date
 * callbacks each change part of it and reformat the whole.
 */
package com.melvotor.calllooper;

import android.app.AlarmManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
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

public class ScheduleSMSActivity extends Activity implements View.OnClickListener, CustomTimeDialog.TimeSetListener, CustomDateDialog.DateSetListener, CustomNameDialog.NameSetListener, SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Request code passed to startActivityForResult for the contact picker and matched again in
	 * onActivityResult.
	 */
	private static final int PICK_CONTACT_REQUEST = 1;
	
	private Intent mIntent;
	/**
	 * Values shown on screen or used to prefill dialogs in edit mode; mHourMin and mOnlyDate hold
	 * the time half and the date half of the stored datetime string.
	 */
	private String mPhoneNumber = "", mHourMin = "", mOnlyDate = "", mNameText = "";
	//addData
    private String mDataNumber = "", mDataName = "", mDataDate = "";
    /**
     * Value of the "mode" extra; "edit" loads a stored row and prefills the dialogs, and any other
     * value starts with blank fields.
     */
    private String mMode;
    //table data
    private int mDataRepeat = 0;
    /**
     * Interval in milliseconds saved with the entry, looked up in mDelayList by occurrence label:
     * 0 for only once and custom time, -1 for every workday.
     */
    private Long mDataDelay = 0L;
    /**
     * Maps each occurrence label to its interval in milliseconds.
     */
    private HashMap<String, Long>  mDelayList;
    /**
     * The chosen occurrence label; it is saved as the occurrence text and is the key into
     * mDelayList.
     */
    private String mDelay = "Only Once";
	
	private TextView mNumber, mTime, mName, mRepeatText;
	private Button mOccurrence;
	/**
	 * Working date and time: now at start, or the stored value in edit mode. onTimeSet and
	 * onDateSet each overwrite only their own fields of it.
	 */
	private Date mDate;
	private EditText mRepeatMin;
	private LinearLayout mRepeat, mCustomRepeat;
	private SeekBar mSeekBar;
   
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_sms);
	   
		mIntent = getIntent();
	    mMode = mIntent.getStringExtra("mode");
		mDate = new Date();

		// Keys are the localized labels, so the occurrence dialog's radio button texts must match
		// these strings for the lookup in its OK listener to find an entry. Example: every week is
		// 7 × 86,400,000 = 604,800,000 ms, and every month is a flat 30 days.
		mDelayList = new HashMap<String, Long>();
		mDelayList.put(getString(R.string.oc_only_once), 0L);
		mDelayList.put(getString(R.string.oc_every_min), 60000L);
		mDelayList.put(getString(R.string.oc_thirty_min), AlarmManager.INTERVAL_HALF_HOUR);
		mDelayList.put(getString(R.string.oc_every_hour), AlarmManager.INTERVAL_HOUR);
		mDelayList.put(getString(R.string.oc_every_day), AlarmManager.INTERVAL_DAY);
		// -1 marks workdays instead of an interval; the boot service turns it into a daily
		// interval.
		mDelayList.put(getString(R.string.oc_every_workday), -1L);
		mDelayList.put(getString(R.string.oc_every_week), 7 * AlarmManager.INTERVAL_DAY);
		mDelayList.put(getString(R.string.oc_every_month), 30 * AlarmManager.INTERVAL_DAY);
		// Custom time maps to 0 because getData takes the minutes typed in mRepeatMin instead.
		mDelayList.put(getString(R.string.oc_custom_time), 0L);

		setUpViews();
		// Runs once, so in edit mode the stored row is read into the fields only when the screen
		// is created, and returning to it keeps the user's unsaved edits.
		if(mMode.equals("edit")) setupData();
	}
	

	/**
	 * find views and attach click listeners
	 */
	private void setUpViews() {
		mNumber = (TextView) findViewById(R.id.tvCallDetail);
		mTime = (TextView) findViewById(R.id.tvWhenDetail);
		mName = (TextView) findViewById(R.id.tvNameDetail);
		Button contactbtn = (Button) findViewById(R.id.bContact);
		Button editnumber = (Button) findViewById(R.id.bEditNumber);
		Button settime = (Button) findViewById(R.id.bSetTime);
		Button setdate = (Button) findViewById(R.id.bSetDate);
		Button setname = (Button) findViewById(R.id.bSetName);
		contactbtn.setOnClickListener(this);
		editnumber.setOnClickListener(this);
		settime.setOnClickListener(this);
		setdate.setOnClickListener(this);
		setname.setOnClickListener(this);
		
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
	 * set edited data to UI component
	 */
	public void setupData() {
		// Reads the row named by the "id" extra and copies each value both into its view and into
		// the mData field that getData returns, so a field the user leaves alone is saved
		// unchanged.
		int id = mIntent.getIntExtra("id", 0);
		DatabaseHandler dbh = new DatabaseHandler(this, null, null, 0);
		DataSource data = dbh.getDataFromId(id);
		if(data!= null){
			mNumber.setText(data.getPhnumber());
			mPhoneNumber = data.getPhnumber();
			mDataNumber = mPhoneNumber;
			mTime.setText(data.getDatetime());
			mDataDate = data.getDatetime();
			// The working date starts at the stored one, so changing only the time keeps the date.
			try {
				mDate = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(mDataDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Splits the stored "dd-MM-yyyy HH:mm" string at its space: the "HH:mm" part goes to
			// mHourMin and the "dd-MM-yyyy" part to mOnlyDate, which prefill the time and date
			// dialogs.
			mHourMin = data.getDatetime().substring(data.getDatetime().indexOf(" ")+1);
			mOnlyDate = data.getDatetime().substring(0, data.getDatetime().indexOf(" "));
			mName.setText(data.getName());
			mNameText = data.getName();
			mDataName = data.getName();
			mDataDelay = data.getDelay();
			mDelay = data.getOccurrence();
			mOccurrence.setText(mDelay);
			if(!mDelay.equals(getString(R.string.oc_only_once))){
				mRepeat.setVisibility(View.VISIBLE);
				mDataRepeat = data.getRepeat();
				// Seek bar progress is the count minus 2, the inverse of onProgressChanged: a
				// stored count of 5 sets progress 3.
				mSeekBar.setProgress(mDataRepeat - 2);
				mRepeatText.setText("Do It " + mDataRepeat + " times");
			}
			if(mDelay.equals(getString(R.string.oc_custom_time))){
				mCustomRepeat.setVisibility(View.VISIBLE);
				// The stored custom delay is in milliseconds and is shown as minutes: 900000 shows
				// as 15, and 0 shows as 0.
				if(data.getDelay() == 0)
					mRepeatMin.setText(data.getDelay()+"");
				else
					mRepeatMin.setText(data.getDelay()/60000 + "");
			}
			else mCustomRepeat.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Dispatches on the clicked view id; in edit mode the time, date and name dialogs start from
	 * the stored values.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bContact: 
			Intent contactpicker = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(contactpicker, PICK_CONTACT_REQUEST);
			break;
	    // Manual number entry: OK writes the text to both mPhoneNumber and mDataNumber, and cancel
	    // leaves both untouched.
	    case R.id.bEditNumber:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.edit_number));
			
			View textEntryView = getLayoutInflater().inflate(R.layout.dialog_edit_number, null);
			builder.setView(textEntryView);
			final EditText editnumber = (EditText) textEntryView.findViewById(R.id.etEditNumber);
			editnumber.setText(mPhoneNumber);
			// Puts the cursor after the existing number so typing appends to it.
			editnumber.setSelection(editnumber.length());
			
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mPhoneNumber = editnumber.getText().toString();
					mNumber.setText(mPhoneNumber);
					mDataNumber = mPhoneNumber;
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		case R.id.bSetTime:
			if(mMode.equals("edit")){
				CustomTimeDialog timeDialog = new CustomTimeDialog(this, mHourMin);
				timeDialog.show();
			}
			else {
				CustomTimeDialog timeDialog = new CustomTimeDialog(this);
				timeDialog.show();
			}
			break;
		case R.id.bSetDate:
			if(mMode.equals("edit")){
				CustomDateDialog dateDialog = new CustomDateDialog(this, mOnlyDate);
				dateDialog.show();
			}
			else {
				CustomDateDialog dateDialog = new CustomDateDialog(this);
				dateDialog.show();
			}
			break;
		case R.id.bSetName:
			if(mMode.equals("edit")){
				CustomNameDialog nameDialog = new CustomNameDialog(this, mNameText);
				nameDialog.show();
			}
			else {
				CustomNameDialog nameDialog = new CustomNameDialog(this);
				nameDialog.show();
			}
			break;
		// Occurrence picker; in edit mode the current label's button is checked, so pressing OK
		// without a change keeps the same occurrence.
		case R.id.bOccurrence:
			AlertDialog.Builder occrBuilder = new AlertDialog.Builder(this);
			View repeatView = getLayoutInflater().inflate(R.layout.alert_dialog_repeat, null);
			final RadioGroup repeatGroup = (RadioGroup) repeatView.findViewById(R.id.rgRepeatGroup);
			if(mMode.equals("edit")){
				if(mDelay.equals(getString(R.string.oc_only_once))) repeatGroup.check(R.id.rbOnce);
				else if(mDelay.equals(getString(R.string.oc_every_min))) repeatGroup.check(R.id.rbMin);
				else if(mDelay.equals(getString(R.string.oc_thirty_min))) repeatGroup.check(R.id.rbThirty);
				else if(mDelay.equals(getString(R.string.oc_every_hour))) repeatGroup.check(R.id.rbHour);
				else if(mDelay.equals(getString(R.string.oc_every_day))) repeatGroup.check(R.id.rbDay);
				else if(mDelay.equals(getString(R.string.oc_every_workday))) repeatGroup.check(R.id.rbWorkDay);
				else if(mDelay.equals(getString(R.string.oc_every_week))) repeatGroup.check(R.id.rbWeek);
				else if(mDelay.equals(getString(R.string.oc_every_month))) repeatGroup.check(R.id.rbMonth);
				else if(mDelay.equals(getString(R.string.oc_custom_time))) repeatGroup.check(R.id.rbCustom);
			}
			
			occrBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The checked button's text becomes the new label, and its interval comes from
					// mDelayList.
					int selectedId = repeatGroup.getCheckedRadioButtonId();
					RadioButton selectedRepeat = 
					(RadioButton)repeatGroup.findViewById(selectedId);
					mDelay = selectedRepeat.getText().toString();
					dialog.dismiss();
					mOccurrence.setText(mDelay);
					mDataDelay = mDelayList.get(mDelay);
					if(!mDelay.equals(getString(R.string.oc_only_once))) {
						mRepeat.setVisibility(View.VISIBLE);
						// A repeating occurrence takes the count the seek bar shows (progress 0
						// is 2).
						mDataRepeat = mSeekBar.getProgress() + 2;
					} else {
						// Only once hides the repeat row and stores no repeat count.
						mRepeat.setVisibility(View.GONE);
						mDataRepeat = 0;
					}
					// Only custom time shows the minutes field that getData reads.
					if(mDelay.equals(getString(R.string.oc_custom_time))) mCustomRepeat.setVisibility(View.VISIBLE);
					else mCustomRepeat.setVisibility(View.GONE);
				}
			});
			occrBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			occrBuilder.setView(repeatView);
			occrBuilder.setTitle("Occurrence");
			AlertDialog ad = occrBuilder.create();
			ad.show();
			break;
		default: break;
		}
	}
	
	



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Resolves the picked contact in two queries: first the contact row for its _ID and
		// HAS_PHONE_NUMBER, then the phone rows with that contact id, of which only the first
		// number is used.
		if (requestCode == PICK_CONTACT_REQUEST) {
			if (resultCode == RESULT_OK) {
				Uri contactData = data.getData();
				Cursor cursorid = getContentResolver().query(contactData, null, null, null, null);		        
				cursorid.moveToFirst();		        
				String id = cursorid.getString(	cursorid.getColumnIndexOrThrow(ContactsContract.Contacts._ID));		        
				String hasPhone =
			            cursorid.getString(cursorid.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				// HAS_PHONE_NUMBER is read as a string, so "1" means the contact has at least one
				// number.
				if (hasPhone.equalsIgnoreCase("1")) {
					Cursor phones = getContentResolver().query( 
				            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
				              + id, null, null);
					phones.moveToFirst();
					mPhoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					mNumber.setText(mPhoneNumber);
					mDataNumber = mPhoneNumber;
					phones.close();
					} 
				else {
					Toast.makeText(ScheduleSMSActivity.this,
							getString(R.string.contact_no_number), Toast.LENGTH_SHORT).show();		            
				}
				cursorid.close();
			} 
			else {
				// A canceled or failed pick keeps the previous number.
				Toast.makeText(ScheduleSMSActivity.this, getString(R.string.contact_pick_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onTimeSet(ArrayList<Integer> timedata, CustomTimeDialog custom) {
		// timedata holds the hour and then the minute. Only the time part of mDate changes, so a
		// date picked earlier is kept, and the formatted string is what getData saves.
		int hour = timedata.get(0);
		int min = timedata.get(1);
		mDate.setMinutes(min);
		mDate.setHours(hour);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		mTime.setText(sdf.format(mDate));
		mDataDate = sdf.format(mDate);

	}

	@Override
	public void onDateSet(ArrayList<Integer> datedata, CustomDateDialog custom) {
		// datedata holds day, month and year. The month goes to Date.setMonth as given (Date
		// counts months from 0), and setYear takes years since 1900, so 2030 becomes 130.
		int day = datedata.get(0);
		int month = datedata.get(1);
		int year = datedata.get(2);
		mDate.setDate(day);
		mDate.setMonth(month);
		mDate.setYear(year - 1900);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		mTime.setText(sdf.format(mDate));
		mDataDate = sdf.format(mDate);
	}
	
	public void onNameSet(String name) {
		// An empty string clears the saved name and shows the not-set label; any other string is
		// saved as given.
		if (name.equals("")) {
			// Cancel Button pressed
			mName.setText(R.string.not_set);
			mDataName = "";
		} else {
			// OK button pressed
			mName.setText(name);
			mDataName = name;
		}
	}
	
	/**
	 * Builds the entry to save from the mData fields and the current occurrence label, so it
	 * reflects every dialog confirmed so far.
	 */
	public DataSource getData() {
		DataSource dt = new DataSource();
		dt.setPhnumber(mDataNumber);
		dt.setDatetime(mDataDate);
		dt.setName(mDataName);
		dt.setRepeat(mDataRepeat);
		if(mDelay.equals(getString(R.string.oc_custom_time))){
			// For custom time, typed minutes win over mDataDelay: 15 becomes 15 × 60000 = 900000
			// ms. An empty field keeps mDataDelay, which is 0 from mDelayList or the stored delay
			// in edit mode.
			if(mRepeatMin.getText().toString().equals("")) dt.setDelay(mDataDelay);
			else {	
				mDataDelay = (Long.valueOf(mRepeatMin.getText().toString())) * 60000;
				dt.setDelay(mDataDelay);
			}
		}
		else dt.setDelay(mDataDelay);
		
		dt.setOccurrence(mDelay);
		return dt;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 0 means 2 runs, so the count starts at 2 and progress 3 gives 5. This also runs
		// when setupData calls setProgress with a changed value.
		mDataRepeat = progress + 2;
		mRepeatText.setText("Do It " + mDataRepeat + " times");
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
}
