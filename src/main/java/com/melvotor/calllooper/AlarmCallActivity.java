/*
 * Keeps the pre-alarm choices in the mData fields, which the widget listeners update as the user
 * works: the seek bar counts whole minutes that are stored as seconds, the ringtone picker
 * supplies a uri string, and the vibrate box gives 0 or 1. In edit mode setupData loads the row
 * named by the id extra through DatabaseHandler and pushes it into the widgets, which fires those
 * same listeners. getAlarmData only reads the fields, so what gets saved is whatever the widgets
 * last reported, plus setupData's exact lead time.
 */
package com.melvotor.calllooper;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Screen for the pre-alarm: how many minutes before the schedule it goes off, its sound and
 * vibration. getAlarmData returns the current choices, the lead time in seconds.
 */
public class AlarmCallActivity extends Activity implements SeekBar.OnSeekBarChangeListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	/**
	 * Request code that links the picker's result in onActivityResult back to the launch in
	 * onClick.
	 */
	private static final int PICK_SOUND_REQUEST = 1;

	private Intent mIntent;
	private SeekBar mAlarm;
	private TextView mAlarmText;
	private Button mSound;
	private CheckBox mVibrate;
	/**
	 * Lead time in seconds and vibrate as 0 or 1, the units DataSource stores; both start at zero
	 * for a new schedule.
	 */
	private int mDataAlarm = 0, mDataVibrate = 0;
	/**
	 * Empty means no sound was picked, and AlarmReceiver then plays the default alarm sound.
	 */
	private String mDataAlarmUri = "";
	/**
	 * Only the value "edit" loads a stored row.
	 */
	private String mMode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alarm_call);
		mIntent = getIntent();
		mMode = mIntent.getStringExtra("mode");

		// Bound once, at creation, so returning to the screen keeps the user's unsaved edits.
		mAlarmText = (TextView) findViewById(R.id.tvAlarm);
		mAlarm = (SeekBar) findViewById(R.id.skAlarm);
		mSound = (Button) findViewById(R.id.bAlarmSound);
		mVibrate = (CheckBox) findViewById(R.id.ckVibrate);

		// Registered before setupData, so its setProgress and setChecked keep the mData fields in
		// step, as in EndCallActivity.
		mAlarm.setOnSeekBarChangeListener(this);
		mVibrate.setOnCheckedChangeListener(this);
		mSound.setOnClickListener(this);

		// Any other mode leaves every field at its default, which gives a blank schedule.
		if(mMode.equals("edit"))
			setupData();
	}

	public void setupData()
	{
		// A missing id extra reads as 0.
		int id = mIntent.getIntExtra("id", 0);
		DatabaseHandler dataHandler = new DatabaseHandler(this, null, null, 0);
		DataSource dataSource = dataHandler.getDataFromId(id);

		if(dataSource!=null)
		{
			// The lead is stored in seconds and shown in minutes.
			mAlarm.setProgress(dataSource.getAlarm()/60);
			// Replaces the listener's whole-minute value with the exact stored seconds: a stored
			// 90 sets the bar to 1, the listener writes 60, and this line puts back 90.
			mDataAlarm = dataSource.getAlarm();
			mVibrate.setChecked(dataSource.getVibrate()==1);
			if(dataSource.getAlarmuri()!=null && !dataSource.getAlarmuri().equals(""))
			{
				mDataAlarmUri = dataSource.getAlarmuri();
				mSound.setText(mDataAlarmUri);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress 5 gives 300 seconds and the text "Alarm 5 minutes before"; progress 0 means no
		// pre-alarm.
		mDataAlarm = progress*60;

		if(progress==0)
			mAlarmText.setText(getString(R.string.no_alarm));
		else
			mAlarmText.setText("Alarm "+progress+" minutes before");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked)
			mDataVibrate = 1;
		else
			mDataVibrate = 0;
	}

	@Override
	public void onClick(View v) {
		Intent pickSound = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		pickSound.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
		// Passes the current sound so the picker opens on it; with none set, the picker gets no
		// existing uri.
		if(!mDataAlarmUri.equals(""))
			pickSound.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(mDataAlarmUri));
		startActivityForResult(pickSound, PICK_SOUND_REQUEST);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick fails this check and leaves the earlier sound in place.
		if(requestCode == PICK_SOUND_REQUEST && resultCode == RESULT_OK)
		{
			// No picked uri means the default alarm sound.
			Uri sound = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if(sound != null)
			{
				mDataAlarmUri = sound.toString();
				mSound.setText(mDataAlarmUri);
			}
			else
			{
				mDataAlarmUri = "";
				mSound.setText(R.string.default_alarm_sound);
			}
		}
	}

	/**
	 * Only alarm, alarmuri and vibrate are set on the returned DataSource.
	 */
	public DataSource getAlarmData()
	{
		DataSource dataSource = new DataSource();
		dataSource.setAlarm(mDataAlarm);
		dataSource.setAlarmuri(mDataAlarmUri);
		dataSource.setVibrate(mDataVibrate);
		return dataSource;
	}
}
