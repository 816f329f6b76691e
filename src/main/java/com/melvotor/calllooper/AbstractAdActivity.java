package com.melvotor.calllooper;

import android.app.Activity;

/**
 * Stand-in for the ad service's base activity. The ad service is not rebuilt here, so this base
 * shows no ads and adds nothing to the screens that extend it.
 */
public abstract class AbstractAdActivity extends Activity {
}
