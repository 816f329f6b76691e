/*
 * Edits the call-handling part of a schedule: how long a call rings before hanging up, whether to
 * use the speaker, and which call volume to set. Each seek bar or checkbox change updates a
 * matching field and its label text. In edit mode, setupData loads the stored row by id before the
 * user touches anything. getHangupData copies the three fields into a new DataSource.
 */
package com.melvotor.calllooper;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class EndCallActivity extends Activity implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener{
	
	private Intent mIntent;
	private SeekBar mHangUp, mSeekVolume;
	private TextView mHangupText, mCallVolume;
	private CheckBox mSpeaker;
	/**
	 * A volume of 0 means the volume is left alone. max holds the voice-call stream's highest step
	 * and is the upper bound of the volume bar.
	 */
	private int mDataHangup = 0, mDataSpeaker = 0, max, mDataVolume = 0;
	private String mMode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_call_hangup);
		mIntent = getIntent();
		mMode=mIntent.getStringExtra("mode");
		
		// Views are bound once, at creation. In edit mode setupData therefore sets the controls to
		// the stored values only then, and returning to the screen keeps the user's edits.
		mHangupText = (TextView) findViewById(R.id.tvHangup);
		mCallVolume = (TextView) findViewById(R.id.tvCallVolume);
		mHangUp = (SeekBar) findViewById(R.id.skHangup);
		mSpeaker = (CheckBox) findViewById(R.id.ckSpeaker);
		mSeekVolume = (SeekBar) findViewById(R.id.skCallVolume);
		
		// Listeners are registered before setupData runs, so its setProgress and setChecked calls
		// also go through the callbacks below.
		mHangUp.setOnSeekBarChangeListener(this);
		mSeekVolume.setOnSeekBarChangeListener(this);
		mSpeaker.setOnCheckedChangeListener(this);
		
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		mSeekVolume.setMax(max);
		
		
		
		if(mMode.equals("edit"))
			setupData();
	}
	
	public void setupData()
	{
		int id = mIntent.getIntExtra("id", 0);
    	DatabaseHandler dataHandler = new DatabaseHandler(this, null, null, 0);
		DataSource dataSource = dataHandler.getDataFromId(id);	
		
				
		if(dataSource!=null)
		{
			mDataHangup = dataSource.getHangup();
			mHangUp.setProgress(mDataHangup);
			
			if(mDataHangup==0)
				mHangupText.setText(getString(R.string.dont_hang_up));
			else if(mDataHangup==1)
				mHangupText.setText(getString(R.string.hangup_after_ring));
			else
				mHangupText.setText("Hang up after ringing for "+mDataHangup+" seconds");
			
			// setChecked(true) fires onCheckedChanged, and that is what sets mDataSpeaker to 1; an
			// unchecked box keeps its initial 0.
			if(dataSource.getSpeaker()==1)
				mSpeaker.setChecked(true);
			else
				mSpeaker.setChecked(false);
			
			mDataVolume = dataSource.getCallVolume();
			mSeekVolume.setProgress(mDataVolume);
			
			// The labels are set here as well because a stored 0 leaves the bar at 0, and
			// setProgress with an unchanged value fires no callback.
			if(mDataVolume==0)
				mCallVolume.setText(getString(R.string.dont_change_volume));
			else if(mDataVolume==1)
				mCallVolume.setText("Set Call Volume to min");
			else if(mDataVolume==max)
				mCallVolume.setText("Set Call Volume to max");
			else
				mCallVolume.setText("Set Call Volume to "+mDataVolume);
			
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		switch(buttonView.getId())
		{
			case R.id.ckSpeaker:
				
				if(isChecked)
					mDataSpeaker = 1;
				else
					mDataSpeaker = 0;
				
				break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		
		switch(seekBar.getId())
		{
			case R.id.skHangup:
				mDataHangup = progress;
				
				// Progress counts seconds of ringing: 0 disables hanging up, and 1 uses the
				// single-ring string.
				if(progress==0)
					mHangupText.setText(getString(R.string.dont_hang_up));
				else if(progress==1)
					mHangupText.setText(getString(R.string.hangup_after_ring));
				else
					mHangupText.setText("Hang up after ringing for "+mDataHangup+" seconds");
				
				break;
				
			case R.id.skCallVolume:
				mDataVolume = progress;
				
				// The order matters because 0 and 1 are checked before max. With max 5, a progress
				// of 3 shows "Set Call Volume to 3"; with max 1, the top step shows min.
				if(mDataVolume==0)
					mCallVolume.setText(getString(R.string.dont_change_volume));
				else if(mDataVolume==1)
					mCallVolume.setText("Set Call Volume to min");
				else if(mDataVolume==max)
					mCallVolume.setText("Set Call Volume to max");
				else
					mCallVolume.setText("Set Call Volume to "+mDataVolume);
				
				break;
		}
	}

	/**
	 * Required by the listener interface; the values come from onProgressChanged alone.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Only hangup, speaker and callVolume are set; every other field keeps whatever a new
	 * DataSource starts with.
	 */
	public DataSource getHangupData()
	{
		DataSource dataSource = new DataSource();
		dataSource.setHangup(mDataHangup);
		dataSource.setSpeaker(mDataSpeaker);
		dataSource.setCallVolume(mDataVolume);
		return dataSource;
	}
}
