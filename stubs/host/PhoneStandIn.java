/*
 * Ends a call only by setting Robolectric's call state back to idle and counting it in endedCalls.
 */
package host;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Host part: stands in for the phone's telephony service behind the hidden ITelephony. install()
 * makes TelephonyManager's getITelephony return it; endCall ends the current call on Robolectric's
 * telephony, so the call state goes back to idle, and counts the calls it ended.
 */
public class PhoneStandIn implements ITelephony {

	public int endedCalls;

	public static PhoneStandIn install() {
		PhoneStandIn phone = new PhoneStandIn();
		TelephonyManager.setupITelephonyForTest(phone);
		return phone;
	}

	@Override
	public boolean endCall() {
		TelephonyManager manager = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		ShadowTelephonyManager shadow = Shadow.extract(manager);
		boolean inCall = manager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		if (inCall) {
			endedCalls++;
			shadow.setCallState(TelephonyManager.CALL_STATE_IDLE);
		}
		return inCall;
	}
}
