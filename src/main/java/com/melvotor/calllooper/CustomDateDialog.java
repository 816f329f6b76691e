/*
 * Shows a date picker dialog that can be preset from a date string and tagged with an id. It hands
 * the picked day, month and year back to the hosting context. Each constructor casts the context
 * to DateSetListener, so the host must implement it. The dialog passes itself to the listener, so
 * the listener can call getId to tell dialogs apart.
 */
package com.melvotor.calllooper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.ArrayList;

public class CustomDateDialog extends Dialog implements View.OnClickListener{
	private DatePicker mDatePicker;
	private String mDate = "";
	private DateSetListener mDateListener;
	private int mId;
	private int mDay, mMonth, mYear;
	
	public interface DateSetListener {
		public void onDateSet(ArrayList<Integer> arrDate, CustomDateDialog dialog);
	}
	
	public CustomDateDialog(Context context) {
		super(context);
		mDateListener = (DateSetListener) context;
	}
	
	public CustomDateDialog(Context context, int id) {
		super(context);
		mDateListener = (DateSetListener) context;
		mId = id;
	}

	public CustomDateDialog(Context context, String date) {
		super(context);
		mDate = date;
		// Fixed positions are read: characters 0–1 as the day, 3–4 as the month and 6 onward as
		// the year. The month is lowered by one because DatePicker months start at 0.
		mDay = Integer.parseInt(date.substring(0, 2));
		mMonth = Integer.parseInt(date.substring(3, 5))-1;
		mYear = Integer.parseInt(date.substring(6));
		mDateListener = (DateSetListener) context;
	}
	
	public CustomDateDialog(Context context, String date, int id) {
		super(context);
		mDate = date;
		mId = id;
		mDay = Integer.parseInt(date.substring(0, 2));
		mMonth = Integer.parseInt(date.substring(3, 5))-1;
		mYear = Integer.parseInt(date.substring(6));
		mDateListener = (DateSetListener) context;
	}
	
	/**
	 * Returns 0 when a constructor without an id was used.
	 */
	public int getId() {
		return mId;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_set_date);
		setTitle(R.string.set_date);
		
		mDatePicker = (DatePicker) findViewById(R.id.dpPicker);
		// A given date presets the picker, as CustomTimeDialog presets its time.
		if(!mDate.equals("")) {
			mDatePicker.init(mYear, mMonth, mDay, null);
		}
		
		Button setDate = (Button) findViewById(R.id.bSetDate);
		Button cancelDate = (Button) findViewById(R.id.bCancelDate);
		
		setDate.setOnClickListener(this);
		cancelDate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	
		case R.id.bSetDate:
			int day = mDatePicker.getDayOfMonth();
			int month = mDatePicker.getMonth();
			int year = mDatePicker.getYear();
			// The list order is day, zero-based month, then year.
			ArrayList<Integer> arrDate = new ArrayList<Integer>();
			arrDate.add(day);
			arrDate.add(month);
			arrDate.add(year);
			mDateListener.onDateSet(arrDate, this);
			this.dismiss();
			break;
			
		case R.id.bCancelDate:
			// Cancel dismisses the dialog without calling the listener.
			this.dismiss();
			break;
		}
		
	}

}
