package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host part: Robolectric's own TabHost shadow never starts a tab's activity. This blank shadow
 * takes its place, so the real TabHost runs and starts each tab through the LocalActivityManager.
 */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

	/** Blank for the same reason: the real TabSpec hands its intent to the real TabHost. */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec {
	}
}
