/*
 * Keeps one activity per tab id in its own map, built through Robolectric controllers.
 */
package host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Host part: stands in for the phone's LocalActivityManager, whose real code can't launch an
 * embedded activity under Robolectric. Each tab id gets its activity built, created, started and
 * resumed once, without a title bar as an embedded window has none; its window fills the tab.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	private final Map<String, Activity> activities = new HashMap<String, Activity>();

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		// An id already started returns its first activity's window whatever intent is passed,
		// whereas the real manager restarts the activity when the intent differs.
		Activity activity = activities.get(id);
		if (activity == null) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName(), true,
					getClass().getClassLoader()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			controller.get().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			activity = controller.create().start().postCreate(null).resume().get();
			activities.put(id, activity);
		}
		return activity.getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		return activities.get(id);
	}
}
