/*
 * Runs when a pre-alarm fires. It loads the schedule row by the id the alarm carries and takes the
 * stored sound, or the system default alarm sound when none is stored. It plays that sound on the
 * alarm stream, then vibrates for three seconds when the row's vibrate is 1.
 */
package com.melvotor.calllooper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;

/**
 * The pre-alarm of the schedule whose id arrives in the "data" extra: plays its sound, the default
 * alarm sound when none was picked, and vibrates when the schedule asks for it.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The id is read under the same "data" key that the tests use to match alarms to rows.
		int dataId = intent.getExtras().getInt("data");
		try {
			DataSource data = new DatabaseHandler(context, null, null, 0).getDataFromId(dataId);
			Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (data.getAlarmuri() != null && !data.getAlarmuri().equals("")) {
				sound = Uri.parse(data.getAlarmuri());
			}
			// When no ringtone can be made, nothing plays, but vibration still runs.
			Ringtone ringtone = RingtoneManager.getRingtone(context, sound);
			if (ringtone != null) {
				// The alarm stream makes the alarm volume apply instead of the ringer volume.
				ringtone.setStreamType(AudioManager.STREAM_ALARM);
				ringtone.play();
			}
			if (data.getVibrate() == 1) {
				((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(3000);
			}
		} catch (Exception e) {
			// Any exception above is only logged, so the broadcast always returns normally.
			Log.d("CallLooper", "" + e);
		}
	}
}
