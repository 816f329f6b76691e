/*
 * Shows a time picker in 24-hour mode inside a dialog and hands the picked hour and minute back to
 * the context that opened it. Every constructor casts that context to TimeSetListener, so a
 * context that does not implement it throws ClassCastException. A time given as "H:mm" preselects
 * the picker; without one, onCreate presets one minute from now. Set reports the time and then
 * dismisses; cancel only dismisses.
 */
package com.melvotor.calllooper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Date;

public class CustomTimeDialog extends Dialog implements View.OnClickListener{

	private TimePicker mTimePicker;
	/**
	 * Stays empty unless a time string is passed; onCreate checks for the empty value to choose
	 * the one-minute-ahead default.
	 */
	private String mTime="";
	private int mId;
	private int mHour;
	private int mMinute;

	
    /**
     * Returns the id given to the constructor, or 0 when none was given.
     */
    public int getId()
    {
        return mId;
    }
    
	private TimeSetListener mTimeListener;
	
	public interface TimeSetListener {
		void onTimeSet(ArrayList<Integer> timeList, CustomTimeDialog dialog);
	}
	
	public CustomTimeDialog(Context context){
		super(context);
		mTimeListener = (TimeSetListener) context;

	}
	
	public CustomTimeDialog(Context context, int id) {
		super(context);
		mTimeListener = (TimeSetListener) context;
        mId = id;
	}
	
	public CustomTimeDialog(Context context, String time)
	{
		super(context);
		mTimeListener = (TimeSetListener) context;
		mTime = time;		//H:mm
		// Splits at the first colon, e.g. "7:05" gives hour 7 and minute 5; a string without a
		// colon makes indexOf return -1 and substring throw.
		mHour = Integer.parseInt(time.substring(0, time.indexOf(":")));
		mMinute = Integer.parseInt(time.substring(time.indexOf(":")+1));	
	}
	
    public CustomTimeDialog(Context context, String time, int id)
    {
        super(context);
        mTimeListener = (TimeSetListener) context;
        mTime = time;       //H:mm
        mId = id;
        mHour = Integer.parseInt(time.substring(0, time.indexOf(":")));
        mMinute = Integer.parseInt(time.substring(time.indexOf(":")+1));
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_set_time);
		setTitle(R.string.set_time);
		
		mTimePicker = (TimePicker) findViewById(R.id.tpPicker);
		mTimePicker.setIs24HourView(true);
		if (mTime.equals("")) {
			// 60000 ms is one minute, so at 23:59:30 the picker starts at 0:00.
			Date next = new Date(System.currentTimeMillis() + 60000);
			mTimePicker.setCurrentHour(next.getHours());
			mTimePicker.setCurrentMinute(next.getMinutes());
		} else {
			mTimePicker.setCurrentHour(mHour);
			mTimePicker.setCurrentMinute(mMinute);
		}
		
		Button set = (Button) findViewById(R.id.bSetTime);
		Button cancel = (Button) findViewById(R.id.bCancelTime);
		
		set.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		
		switch (vId) {
		case R.id.bSetTime:
			int hour = mTimePicker.getCurrentHour();
			int min = mTimePicker.getCurrentMinute();
			ArrayList<Integer> timeList = new ArrayList<Integer>();
			
			// Index 0 holds the hour (0-23) and index 1 the minute.
			timeList.add(hour);
			timeList.add(min);
			
			mTimeListener.onTimeSet(timeList, CustomTimeDialog.this);
			CustomTimeDialog.this.dismiss();
			break;
			
		case R.id.bCancelTime:
			CustomTimeDialog.this.dismiss();
			break;
		}		
	}
}
