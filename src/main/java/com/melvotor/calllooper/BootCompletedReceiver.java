/*
 * On any broadcast it receives, starts StartAtBootService with an explicit intent, without reading
 * the incoming intent's action.
 */
package com.melvotor.calllooper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * starts StartAtBootService once the device has booted
 */
public class BootCompletedReceiver extends BroadcastReceiver {
	
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context,StartAtBootService.class);
		context.startService(i);
	}

}
