/*
 * Adapts a cursor of schedule rows to list rows. For each position it inflates a new
 * alarm_list_item view and fills in the title, the number or block mode, the time, a colored
 * status and an action icon. The cursor is shared with the caller and is moved to each position as
 * views are requested. mArrlistId appends a row's _id each time a view is built, in the order
 * getView is called.
 */
package com.melvotor.calllooper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomAlarmListAdapter extends BaseAdapter {
	public ArrayList<Integer> mArrlistId = new ArrayList<Integer>();
	private Cursor mCursor;
	private Context mContext;

	public CustomAlarmListAdapter(Context context, Cursor cursor) {
		this.mContext = context;
		this.mCursor = cursor;
	}

	@Override
	public int getCount() {
		return mCursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		// Item and id are just the position; the row data is read through the cursor.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new view is inflated on every call; convertView is not used.
		View v = inflater.inflate(R.layout.alarm_list_item, null);

		ImageView icon = (ImageView) v.findViewById(R.id.ivIcon);
		TextView title = (TextView) v.findViewById(R.id.tvTitle);
		TextView number = (TextView) v.findViewById(R.id.tvNumber);
		TextView time = (TextView) v.findViewById(R.id.tvTime);
		TextView status = (TextView) v.findViewById(R.id.tvStatus);

		mCursor.moveToPosition(position);
		mArrlistId.add(mCursor.getInt(mCursor.getColumnIndex("_id")));
		
		String name = mCursor.getString(mCursor.getColumnIndex("name"));
		String action = mCursor.getString(mCursor.getColumnIndex("action"));
		
		// An empty name falls back to the action label.
		if(name.equals("")) {
			title.setText(action);
		}	
		else {
			title.setText(name);
		}
		
		// Block-call rows show their block mode in the number field.
		if(action.equals(mContext.getString(R.string.action_block_calls))) {
			number.setText(mCursor.getString(mCursor.getColumnIndex("blockMode")));
		}
		else {
			number.setText(mCursor.getString(mCursor.getColumnIndex("phnumber")));
		}
		
		String datetime = mCursor.getString(mCursor.getColumnIndex("datetime"));
		time.setText(datetime);
		
		status.setText(mCursor.getString(mCursor.getColumnIndex("status")));
		
		// Active and deactivated rows show red; any other status, such as expired, shows green.
		if(mCursor.getString(mCursor.getColumnIndex("status")).equals("active") 
				|| mCursor.getString(mCursor.getColumnIndex("status")).equals("deactivated"))
			status.setTextColor(Color.RED);
		else
			status.setTextColor(Color.GREEN);
		
		if(action.equals(mContext.getString(R.string.action_place_call))){
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selected_icon_hangup2));
		}
		else if(action.equals(mContext.getString(R.string.action_send_sms))){
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.selected_icon_sms));
		}
		else if(action.equals(mContext.getString(R.string.action_block_calls))){
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_block2));
		}
		else if(action.equals("Place Email")){
			icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.icon_email));
		}

		return v;
	}
}
