package com.melvotor.calllooper;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/*
 * BlockStateListener starts by declaring TelephonyManager object. During block operation, 
 * TelephonyManager object notifies BlockStateListener of state change in call.
 * During block operation, only ringing state is required,since there is no need to know 
 * "number" if the call is not incoming. 
 * 
 * Data is obtained from database using DataBase helper class. mDataId decides which data 
 * (from the database) to obtain. Appropriate Action is taken (cancel incoming call, reply 
 * unknown number etc) depending on the block mode
 */

public class BlockStateListener extends PhoneStateListener {
	
	private static final int BLOCK_ALL = 1;
	private static final int BLOCK_UNKNOWN = 2;
	private static final int BLOCK_LIST = 3;
	private static final int ALLOW_LIST = 4;
	
	private ITelephony mTelephonyService;
	private int mBlockMode;
	private DataSource mData;
	private int mDataId;
	private Context mContext;
	private TelephonyManager mTelephonyManager;
	private List<String> mBlockList;
	
	//mDataId here is the id of the data stored in database
	public BlockStateListener(Context context,int dataId) {
		super();
		mDataId = dataId;
		mContext = context;
		mBlockList = new ArrayList<String>();
		try {
			mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getITelephony is reached through reflection. mDataId, mContext and mBlockList are
			// assigned before it, as it may fail.
			Class c = mTelephonyManager.getClass();
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			mTelephonyService = (ITelephony) m.invoke(mTelephonyManager);
		}
		catch(Exception ex){
			ex.printStackTrace();
			Toast.makeText(context, context.getString(R.string.ex_telephony), Toast.LENGTH_SHORT).show();
		}
	}
	public void onCallStateChanged(int state,String incomingNumber){
		super.onCallStateChanged(state, incomingNumber);
		// The record is reloaded on every state change, so changes made to it in the database
		// apply to the next call.
		DatabaseHandler dataHandler = new DatabaseHandler(mContext,null,null,0);
		mData = dataHandler.getDataFromId(mDataId);
		// Only an active record is acted on, as in CallAlarmReceiver.
		if(mData!= null && mData.getStatus().equals("active")){
			//Check if time has expired,but delay is SET
			try{
				SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy HH:mm");
				Date endDate = f.parse(mData.getBlockDatetime());
				// Past the end date and time with no delay: stop listening and mark the record
				// expired before any blocking. A ParseException skips this check.
				if(new Date().after(endDate) && mData.getDelay()==0){
					mTelephonyManager.listen(this,LISTEN_NONE);
					dataHandler.updateStatus(mDataId,"expired");
	
					return;
				}
				
			}
			catch(ParseException e ){
				e.printStackTrace();
			}
			switch(state){
			case TelephonyManager.CALL_STATE_RINGING:
				Log.d("CallLooper","Ringing in call "+incomingNumber);
				// Block according to mode here
				String s ="";
				// Reduced to digits, for example "+1 555-1234" to "15551234", to match the
				// digits-only list. The SMS still goes to the raw incomingNumber.
				for(int i=0;i<incomingNumber.length();i++){
					if(Character.isDigit(incomingNumber.charAt(i)))
						s = s+incomingNumber.charAt(i);
				}
				s = s.trim();
				loadBlockList();
				// BLOCK_ALL, or a mode matching nothing, passes every check and the call is ended.
				if(mBlockMode == BLOCK_UNKNOWN){
					if(contactExists(mContext,s)){
						Log.d("Block","Returned (unknown)");
						return;
					}
				}
				else if(mBlockMode==BLOCK_LIST){
					if(!containsNumber(s))
						return;
			
				}
				else if(mBlockMode==ALLOW_LIST){
					if(containsNumber(s))
						return;
				
				}
				//end call and send notification; without the telephony service no call is ended
				if(mTelephonyService == null)
					return;
				mTelephonyService.endCall();
				sendNotification(mContext,s);
				if(mData.getReply()!=0){
					SmsManager smsManager = SmsManager.getDefault();
					smsManager.sendTextMessage(incomingNumber, null, mData.getSms(), null,null);
				}
				
				break;
			}
		}
		else{
			// A deleted or deactivated record ends no call: stop listening.
			mTelephonyManager.listen(this,LISTEN_NONE);
			Log.d("CallLooper","Data does not exist or is not active");
		}
	}
	
	private boolean contactExists(Context context, String number) {
	    // number is the phone number
	    Uri lookupUri = Uri.withAppendedPath(
	            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
	            Uri.encode(number));
	    String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
	    Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
	    try {
	        if (cur.moveToFirst()) {
	            return true;
	        }
	    } finally {
	        if (cur != null)
	            cur.close();
	    }
	    return false;
	}	
	private void loadBlockList(){
	
		String blockMode = mData.getBlockMode();
		// The stored mode is compared with the current string resources, so it must equal their
		// text exactly.
		if(blockMode.equals(mContext.getString(R.string.block_all)))
			mBlockMode = BLOCK_ALL;
		else if(blockMode.equals(mContext.getString(R.string.block_unknown)))
			mBlockMode = BLOCK_UNKNOWN;
		else if(blockMode.equals(mContext.getString(R.string.block_list))){
			mBlockMode = BLOCK_LIST;
			String blockList = mData.getBlock();
			// Arrays.asList gives a fixed-size view of the split array.
			mBlockList = Arrays.asList(blockList.split(","));
			Log.d("CallLooper","CallLooper: "+mBlockList.size());
		}
		else if(blockMode.equals(mContext.getString(R.string.allow_list))){
			mBlockMode = ALLOW_LIST;
			String blockList = mData.getBlock();
			mBlockList = Arrays.asList(blockList.split(","));
			Log.d("CallLooper","CallLooper: "+mBlockList.size());
		}
		Log.d("CallLooper",mBlockMode+" Name: "+blockMode);
	}
	private boolean containsNumber(String s){
		
		// a listed number matches if it is part of the incoming number,
		// or, when longer, if the incoming number is itself in the list
		boolean flag = false;
	    for(int i=0;i<mBlockList.size();i++){
	    	// Example: for the entry "15551234", an incoming "5551234" does not match, because it
	    	// is not a whole entry. An incoming "155512349" does match, because it contains the
	    	// entry.
	    	if(mBlockList.get(i).length()>s.length()){
	    		if(mBlockList.contains(s)){
					flag = true;
				}
				else
					flag =false;    
	    	}
	    	else
	    		if(s.contains(mBlockList.get(i)))
		    		flag = true;
		    	else
		    		flag = false;	
	    	if(flag)
	    		break;
	    	}
		
		return flag;
		
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void sendNotification(Context context,String number){
			
		Intent intent  = new Intent(context,HomeActivity.class);
		// The context need not be an Activity, and starting an activity from a non-Activity
		// context requires a new task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pIntent = PendingIntent.getActivity(context,0, intent,0);
		
		// Notification.Builder.build needs API 16, so older versions get a toast.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			Notification noti = new Notification.Builder(context)
			.setContentTitle("Call Looper")
			.setContentText("Schedule: Call Blocked :"+number)
			.setSmallIcon(R.drawable.ic_launcher)
			.setTicker("CallLooper Schedule")
			.setContentIntent(pIntent).build();
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			noti.flags |= Notification.FLAG_AUTO_CANCEL;
			// The fixed id 0 makes each blocked call replace the previous notification.
			// FLAG_AUTO_CANCEL removes it when tapped.
			notificationManager.notify(0, noti);
			
		}
		else{
			Toast.makeText(context, "Call Looper: Call Blocked: "+number,Toast.LENGTH_SHORT).show();
		}
	}
}
