/*
 * A one-method interface: endCall takes no arguments and answers with a boolean.
 */
package com.android.internal.telephony;

/**
 * The phone's hidden telephony interface, reached through TelephonyManager.getITelephony by
 * reflection. Declared here as apps of that era declared it, with only the call this app makes.
 */
public interface ITelephony {
	boolean endCall();
}
