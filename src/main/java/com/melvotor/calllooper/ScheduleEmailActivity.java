/*
 * This screen collects everything needed to schedule an email: name, date and time, occurrence,
 * repeat count, sender account, password and To/CC/BCC recipients. getData packs these into a
 * DataSource, or returns null after a toast when an address fails validation. onCreate builds a
 * map from occurrence labels to delays and wires the views. In "edit" mode it also fills the
 * fields from the stored record with the given id. Dialog callbacks and the seekbar write into the
 * mData* fields. The sender spinner lists stored accounts plus an "Add New Email" entry that opens
 * a dialog to save a new one, and recipients can be typed or appended from the contact picker
 * through onActivityResult.
 */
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
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The activity itself receives button clicks, the results of the time, date and name dialogs, and
 * seekbar and spinner events.
 */
public class ScheduleEmailActivity extends Activity implements View.OnClickListener,
		CustomTimeDialog.TimeSetListener, CustomDateDialog.DateSetListener, CustomNameDialog.NameSetListener,
		SeekBar.OnSeekBarChangeListener, AdapterView.OnItemSelectedListener {

	/**
	 * "edit" loads a stored record and makes the dialogs open on its values; any other value
	 * starts with empty fields.
	 */
	private String mMode;
	private TextView mName, mTime, mRepeatText, emailFrom;
	private Button mOccurrence;
	private LinearLayout mRepeat, mCustomRepeat;
	private SeekBar mSeekBar;
	/**
	 * The working date that onTimeSet and onDateSet edit in place; it starts at the current time,
	 * or at the stored datetime in edit mode.
	 */
	private Date mDate;
	private Intent mIntent;
	/**
	 * The chosen occurrence label; it is both the key into mDelayList and the text saved as the
	 * occurrence.
	 */
	private String mDelay = "Only Once";
	/**
	 * Number of sends: 0 for only once, otherwise seekbar progress plus 2.
	 */
	private int mDataRepeat = 0;
	/**
	 * Milliseconds between sends taken from mDelayList, or custom minutes times 60000 once getData
	 * runs.
	 */
	private Long mDataDelay = 0L;
	private HashMap<String, Long> mDelayList;
	private Spinner mFromSpinner;
	private EditText mRepeatMin, mTo, mCc, mBcc, mPassword;
	/**
	 * mDataFrom is set from the spinner; the recipient strings are rebuilt from their fields when
	 * a contact is picked.
	 */
	public String mDataFrom = "", mDataPwd = "", mDataTo = "", mDataCc = "",
			mDataBcc = "";
	/**
	 * mDataDate uses the form "dd-MM-yyyy HH:mm"; in edit mode mOnlyDate and mHourMin hold its
	 * date half and its time half to prefill the dialogs.
	 */
	private String mDataName = "", mDataDate = "", mHourMin = "",
			mOnlyDate = "", mNameText = "";
	private EmailDatabaseHandler db;
	/**
	 * Request codes that tie a contact-picker result to the field it fills.
	 */
	private static final int PICK_FROM = 1, PICK_TO = 2, PICK_CC = 3,
			PICK_BCC = 4;
	/**
	 * Stored sender addresses followed by the "Add New Email" entry as the last item; this is the
	 * spinner's backing list.
	 */
	private ArrayList<String> emails;
	private ArrayAdapter<String> dataAdapter;
	/**
	 * Tag value marking that the spinner has not yet handled its first selection event.
	 */
	private String TAG_SPINNERVALUE = "sur";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_email);

		mIntent = getIntent();
		mMode = mIntent.getStringExtra("mode");
		mDate = new Date();
		mDelayList = new HashMap<String, Long>();
		// Each occurrence label maps to milliseconds between sends, e.g. the thirty-minute label
		// maps to INTERVAL_HALF_HOUR, 1,800,000 ms.
		mDelayList.put(getString(R.string.oc_only_once), 0L);
		mDelayList.put(getString(R.string.oc_every_min), 60000L);
		mDelayList.put(getString(R.string.oc_thirty_min), AlarmManager.INTERVAL_HALF_HOUR);
		mDelayList.put(getString(R.string.oc_every_hour), AlarmManager.INTERVAL_HOUR);
		mDelayList.put(getString(R.string.oc_every_day), AlarmManager.INTERVAL_DAY);
		// -1 is a marker for workdays, not a duration.
		mDelayList.put(getString(R.string.oc_every_workday), -1L);
		mDelayList.put(getString(R.string.oc_every_week), 7 * AlarmManager.INTERVAL_DAY);
		// A month is taken as 30 days, 2,592,000,000 ms.
		mDelayList.put(getString(R.string.oc_every_month), 30 * AlarmManager.INTERVAL_DAY);
		// Custom starts at 0; getData replaces it with the minutes typed into the custom field.
		mDelayList.put(getString(R.string.oc_custom_time), 0L);

		// setUpViews has to run first because setupData writes into the views and looks the sender
		// up in the list that loadSpinnerData fills.
		setUpViews();
		if (mMode.equals("edit")) {
			setupData();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	private void setUpViews() {
		mTime = (TextView) findViewById(R.id.tvWhenDetail);
		mName = (TextView) findViewById(R.id.tvNameDetail);
		emailFrom = (TextView) findViewById(R.id.emailFrom);
		Button setTime = (Button) findViewById(R.id.bSetTime);
		Button setDate = (Button) findViewById(R.id.bSetDate);
		Button setName = (Button) findViewById(R.id.bSetName);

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

		// Spinner element
		mFromSpinner = (Spinner) findViewById(R.id.spinnerFrom);
		// The tag is set before the adapter is attached, so the first selection event still sees
		// it.
		mFromSpinner.setTag(TAG_SPINNERVALUE);
		// Spinner click listener
		mFromSpinner.setOnItemSelectedListener(this);
		loadSpinnerData();

		mTo = (EditText) findViewById(R.id.etTo);
		mCc = (EditText) findViewById(R.id.etCc);
		mBcc = (EditText) findViewById(R.id.etBcc);
		mPassword = (EditText) findViewById(R.id.etPassword);

		// Touching the right-hand drawable of a recipient field opens the contact picker with that
		// field's request code.
		mTo.setOnTouchListener(new RightDrawableOnTouchListener(mTo) {
			@Override
			public boolean onDrawableTouch(MotionEvent event) {
				return onDrawableClick(mTo);
			}
		});
		mCc.setOnTouchListener(new RightDrawableOnTouchListener(mCc) {
			@Override
			public boolean onDrawableTouch(MotionEvent event) {
				return onDrawableClick(mCc);
			}
		});
		mBcc.setOnTouchListener(new RightDrawableOnTouchListener(mBcc) {
			@Override
			public boolean onDrawableTouch(MotionEvent event) {
				return onDrawableClick(mBcc);
			}
		});

	}

	/**
	 * Rebuilds the sender list from the database; it runs at setup and again after a new account
	 * is saved.
	 */
	private void loadSpinnerData() {
		db = new EmailDatabaseHandler(getApplicationContext());
		emails = db.getAllEmails();
		// The entry goes last, so index size-2 is always the last stored address.
		emails.add("Add New Email");
		// Creating adapter for spinner
		dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, emails);
		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// attaching data adapter to spinner
		mFromSpinner.setAdapter(null);
		// Clearing the adapter first makes the spinner drop the old list before binding the
		// rebuilt one.
		mFromSpinner.setAdapter(dataAdapter);
		// With two stored addresses the list has three items and index 1, the second address, is
		// selected.
		mFromSpinner.setSelection(emails.size() - 2);
		// The handler is closed after each read; insertData opens its own.
		db.close();
	}

	public void insertData(String email) {
		db = new EmailDatabaseHandler(getApplicationContext());
		db.insertRow(email);
		db.close();
	}

	public void setupData() {
		// The id defaults to 0 when the extra is absent; if no record comes back, the fields stay
		// as setUpViews left them.
		int id = mIntent.getIntExtra("id", 0);
		DatabaseHandler dataHandler = new DatabaseHandler(this, null, null, 0);
		DataSource dataSource = dataHandler.getDataFromId(id);

		if (dataSource != null) {
			// The spinner starts on the stored sender, so its first event records that sender.
			mFromSpinner.setSelection(emails.indexOf(dataSource.getEmail_from()));
			mPassword.setText(dataSource.getEmail_password());
			Log.d("CallLooper",
					"Edit mode: To:" + dataSource.getEmail_to());
			mTo.setText(dataSource.getEmail_to());
			mCc.setText(dataSource.getEmail_cc());
			mBcc.setText(dataSource.getEmail_bcc());
			mTime.setText(dataSource.getDatetime());
			mDataDate = dataSource.getDatetime();
			// The working date starts at the stored one, so changing only the time keeps the date.
			try {
				mDate = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(mDataDate);
			} catch (ParseException e) {
				// If parsing fails, mDate stays at the current time and the error is only printed.
				e.printStackTrace();
			}
			// The datetime is split at its first space: the part before is the date, the part
			// after is "HH:mm".
			mHourMin = dataSource.getDatetime().substring(
					(dataSource.getDatetime().indexOf(" ") + 1));
			mOnlyDate = dataSource.getDatetime().substring(0,
					dataSource.getDatetime().indexOf(" "));
			mName.setText(dataSource.getName());
			mNameText = dataSource.getName();
			mDataName = dataSource.getName();
			mDataDelay = dataSource.getDelay();
			mDelay = dataSource.getOccurrence();
			mOccurrence.setText(mDelay);

			// Any repeating occurrence shows the repeat row; progress is the repeat count minus 2,
			// so a count of 5 sets progress 3.
			if (!mDelay.equals(getString(R.string.oc_only_once))) {
				mRepeat.setVisibility(View.VISIBLE);
				mDataRepeat = dataSource.getRepeat();
				mSeekBar.setProgress(mDataRepeat - 2);
				mRepeatText.setText("Do It " + mDataRepeat + " times");

			}
			// A custom delay is shown in minutes, e.g. 900000 ms becomes "15".
			if (mDelay.equals(getString(R.string.oc_custom_time))) {
				mCustomRepeat.setVisibility(View.VISIBLE);
				if (dataSource.getDelay() == 0)
					mRepeatMin.setText(dataSource.getDelay() + "");
				else
					mRepeatMin.setText((dataSource.getDelay() / 60000) + "");
			} else {
				mCustomRepeat.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bSetTime:
			// In edit mode mHourMin, mOnlyDate and mNameText are set only by setupData, so the
			// dialogs open on the stored values, not on values picked since.
			if (mMode.equals("edit")) {
				CustomTimeDialog timeDialog = new CustomTimeDialog(this,
						mHourMin);
				timeDialog.show();
			} else {
				CustomTimeDialog timeDialog = new CustomTimeDialog(this);
				timeDialog.show();
			}
			break;
		case R.id.bSetDate:
			if (mMode.equals("edit")) {
				CustomDateDialog dateDialog = new CustomDateDialog(this,
						mOnlyDate);
				dateDialog.show();
			} else {
				CustomDateDialog dateDialog = new CustomDateDialog(this);
				dateDialog.show();
			}
			break;
		case R.id.bSetName:
			if (mMode.equals("edit")) {
				CustomNameDialog nameDialog = new CustomNameDialog(this,
						mNameText);
				nameDialog.show();
			} else {
				CustomNameDialog nameDialog = new CustomNameDialog(this);
				nameDialog.show();
			}
			break;
		case R.id.bOccurrence:
			AlertDialog.Builder occBuilder = new AlertDialog.Builder(
					this);
			View occView = getLayoutInflater().inflate(
					R.layout.alert_dialog_repeat, null);
			final RadioGroup repeatGroup = (RadioGroup) occView
					.findViewById(R.id.rgRepeatGroup);
			// The radio matching the current label is checked; outside edit mode the group opens
			// with its layout default.
			if (mMode.equals("edit")) {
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
			occBuilder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							int selectedId = repeatGroup
									.getCheckedRadioButtonId();
							// The checked radio's label becomes mDelay and the key into
							// mDelayList, so radio labels must equal the oc_* strings used in
							// onCreate.
							mDelay = ((RadioButton) repeatGroup
									.findViewById(selectedId)).getText()
									.toString();
							dialog.dismiss();
							mOccurrence.setText(mDelay);
							// For custom time this is 0 until getData reads the minutes field.
							mDataDelay = mDelayList.get(mDelay);
							if (!mDelay
									.equals(getString(R.string.oc_only_once))) {
								mRepeat.setVisibility(View.VISIBLE);
								// Choosing any repeating option takes the count the seekbar shows
								// (progress 0 is 2).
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
			occBuilder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {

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
		}
	}

	/**
	 * Turns a picked contact into its email address and appends it to the field matching the
	 * request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// This local emails is the Email cursor and hides the list field of the same name.
			Cursor cursor = null, emails = null;
			try {
				Uri contactUri = data.getData();

				cursor = getContentResolver().query(contactUri, null,
						null, null, null);
				cursor.moveToFirst();

				// The picked row gives CONTACT_ID, then a second query fetches that contact's
				// Email rows; only the first row's DATA is used.
				int column = cursor
						.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.CONTACT_ID);
				String id = cursor.getString(column);
				String contactemail;
				emails = this.getContentResolver().query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID
								+ " = ?", new String[] { id }, null);
				emails.moveToFirst();
				column = emails
						.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				contactemail = emails.getString(column);
				if (requestCode == PICK_TO) {
					mDataTo = mTo.getText().toString();
					Log.d("CallLooper", "Edit mode to: "+mDataTo);
					if (!mDataTo.equals(""))
						mDataTo += ",";
					mDataTo += contactemail;
					Log.d("CallLooper", "Edit mode new to: "+mDataTo);
					mTo.setText(mDataTo);
				} else if (requestCode == PICK_CC) {
					mDataCc = mCc.getText().toString();
					if (!mDataCc.equals(""))
						mDataCc += ",";
					mDataCc += contactemail;
					mCc.setText(mDataCc);
				} else if (requestCode == PICK_BCC) {
					mDataBcc = mBcc.getText().toString();
					if (!mDataBcc.equals(""))
						mDataBcc += ",";
					mDataBcc += contactemail;
					mBcc.setText(mDataBcc);
				}

			} catch (Exception e) {
				// Any exception in the lookup is shown as its text in a toast.
				Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
			} finally {
				// Both cursors are closed on the failure paths too.
				if (emails != null)
					emails.close();
				if (cursor != null)
					cursor.close();
			}
		} else {
			// Results other than RESULT_OK, including the user backing out, show the error toast.
			Toast.makeText(this, R.string.email_pick_error, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onTimeSet(ArrayList<Integer> time, CustomTimeDialog dialog) {
		// The list holds hour then minute; the date part of mDate is kept.
		Integer hour = time.get(0), min = time.get(1);
		mDate.setMinutes(min);
		mDate.setHours(hour);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		mTime.setText(sdf.format(mDate));
		// mDataDate is the value getData saves.
		mDataDate = sdf.format(mDate);

	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onDateSet(ArrayList<Integer> date, CustomDateDialog dialog) {
		// The list holds day, month and year in that order.
		Integer day = date.get(0), month = date.get(1), year = date.get(2);
		mDate.setDate(day);
		// Date.setMonth counts from 0, so the month value must already be 0-based.
		mDate.setMonth(month);
		// Date.setYear takes years since 1900.
		mDate.setYear(year - 1900);
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		mTime.setText(sdf.format(mDate));
		mDataDate = sdf.format(mDate);
	}

	@Override
	public void onNameSet(String name) {
		if (name.equals("")) {
			mName.setText("");
			mDataName = "";
		} else {
			mName.setText(name);
			mDataName = name;
		}
	}

	/**
	 * Returns null after a toast if any address fails; it also updates mDataDelay and mDataPwd as
	 * it reads the fields.
	 */
	public DataSource getData() {
		DataSource data = new DataSource();
		data.setDatetime(mDataDate);
		data.setName(mDataName);
		data.setRepeat(mDataRepeat);

		// Custom minutes are converted to ms, e.g. "15" gives 900000; an empty field keeps
		// mDataDelay. Non-empty text must parse as a long or Long.valueOf throws.
		if (mDelay.equals(getString(R.string.oc_custom_time))) {
			if (mRepeatMin.getText().toString().equals(""))
				data.setDelay(mDataDelay);
			else {
				mDataDelay = Long.valueOf(mRepeatMin.getText().toString())
						* 60000;
				data.setDelay(mDataDelay);
			}
		} else {
			data.setDelay(mDataDelay);
		}
		data.setOccurrence(mDelay);
		data.setEmail_from(mDataFrom);
		mDataPwd = mPassword.getText().toString();
		data.setEmail_password(mDataPwd);
		String to = mTo.getText().toString();
		List<String> toList = Arrays.asList(to.split("\\s*,\\s*"));
		for (int i = 0; i < toList.size(); i++) {
			if (!isEmailValid(toList.get(i))) {
				Toast.makeText(this,
						"Please enter valid To email address",
						Toast.LENGTH_SHORT).show();
				return null;
			}
		}
		data.setEmail_to(to);
		String cc = mCc.getText().toString();
		// CC is checked only when non-empty, so it may be left blank.
		if (!cc.equals("")) {
			List<String> ccList = Arrays.asList(cc.split("\\s*,\\s*"));
			for (int i = 0; i < ccList.size(); i++) {
				if (!isEmailValid(ccList.get(i))) {
					Toast.makeText(this,
							"Please enter valid CC email address",
							Toast.LENGTH_SHORT).show();
					return null;
				}
			}
		}
		data.setEmail_cc(cc);
		String bcc = mBcc.getText().toString();
		// BCC follows the same rule as CC: blank is allowed, otherwise each entry must match.
		List<String> bccList = Arrays.asList(bcc.split("\\s*,\\s*"));
		if (!bcc.equals("")) {
			for (int i = 0; i < bccList.size(); i++) {
				if (!isEmailValid(bccList.get(i))) {
					Toast.makeText(this,
							"Please enter valid BCC email address",
							Toast.LENGTH_SHORT).show();
					return null;
				}
			}
		}
		data.setEmail_bcc(bcc);
		return data;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// fromUser is ignored, so setProgress in setupData updates the count too; progress 0 gives
		// 2.
		mDataRepeat = progress + 2;
		mRepeatText.setText("Do It " + mDataRepeat + " times");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * The pick is typed to the Email content type so the picker lists email entries; the result
	 * arrives in onActivityResult.
	 */
	private boolean onDrawableClick(EditText v) {
		Intent pickContact = new Intent(Intent.ACTION_PICK,
				ContactsContract.Contacts.CONTENT_URI);
		pickContact.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
		switch (v.getId()) {
		case R.id.etTo:
			startActivityForResult(pickContact, PICK_TO);
			break;
		case R.id.etCc:
			startActivityForResult(pickContact, PICK_CC);
			break;
		case R.id.etBcc:
			startActivityForResult(pickContact, PICK_BCC);
			break;
		}
		// Returns false for every field.
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		String selected = parent.getItemAtPosition(pos).toString();
		// The tag marks the first selection event, which the spinner fires after setup; when it
		// lands on a stored address it only records the sender, and the tag is then cleared so
		// later picks reach the else branch. With no stored address (a fresh install) it lands on
		// "Add New Email", which opens the dialog.
		if (((String) parent.getTag()).equalsIgnoreCase(TAG_SPINNERVALUE)
				&& !selected.contains("Add New Email")) {
			parent.setTag("");
			mDataFrom = selected;
			emailFrom.setText(mDataFrom);
		} else {
			Log.d("CallLooper", "Selected email : " + selected);
			if (selected.contains("Add New Email")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				View view = getLayoutInflater().inflate(
						R.layout.alert_dialog_email, null);
				final EditText usernameField = (EditText) view
						.findViewById(R.id.etUsername);
				builder.setPositiveButton("Save",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								String username = usernameField.getText().toString();
								if (!isEmailValid(username)) {
									Toast.makeText(ScheduleEmailActivity.this,
											"Please enter valid email address",
											Toast.LENGTH_SHORT).show();
									// Moves the selection off "Add New Email" and back to the last
									// stored address; with none stored it stays there, so the
									// dialog opens again for another try.
									retryNewEmail(parent, v, pos, id);
								} else if (!username.contains("gmail")
										&& !username.contains("yahoo")) {
									Toast.makeText(
											ScheduleEmailActivity.this,
											"Please enter either yahoo or gmail address",
											Toast.LENGTH_SHORT).show();
									retryNewEmail(parent, v, pos, id);
								} else {
									// After the insert the list is reloaded, which moves the
									// selection to index size-2.
									insertData(username);
									loadSpinnerData();
									mDataFrom = username;
									emailFrom.setText(mDataFrom);
									dialog.dismiss();
								}
							}
						});

				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								// Cancelling moves the selection back to the last stored address.
								mFromSpinner.setSelection(emails.size() - 2);
							}
						});
				builder.setView(view);
				builder.setTitle("Enter new email address");

				AlertDialog dialog = builder.create();
				dialog.show();

			} else {
				mDataFrom = selected;
				emailFrom.setText(mDataFrom);
			}
		}

	}

	/**
	 * Size below 2 means only "Add New Email" is listed. Selecting the position already selected
	 * fires no event, so onItemSelected is called directly to reopen the dialog.
	 */
	private void retryNewEmail(AdapterView<?> parent, View v, int pos, long id) {
		if (emails.size() < 2)
			onItemSelected(parent, v, pos, id);
		else
			mFromSpinner.setSelection(emails.size() - 2);
	}

	boolean isEmailValid(CharSequence email) {
		// The whole string must match Patterns.EMAIL_ADDRESS; an address inside other text fails.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

}
