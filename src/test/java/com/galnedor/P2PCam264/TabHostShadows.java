/*
 * Registers Robolectric shadows for tabbed activities. The three empty shadows give those
 * framework classes no replacement methods, and the LocalActivityManager shadow builds each tab's
 * activity once, caches it by tab id and remembers the current one.
 */
package com.galnedor.P2PCam264;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's side of MainActivity's tabs: shadows that let the framework's own TabActivity and
 * TabHost code run on the layout's TabHost, and a LocalActivityManager that builds each tab's
 * activity the way the host builds activities.
 */
public class TabHostShadows {

	@Implements(TabActivity.class)
	public static class ShadowTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class ShadowTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class ShadowLocalActivityManager {
		private final Map<String, Activity> mActivities = new HashMap<String, Activity>();
		private Activity mCurrent;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// The first start for an id builds the activity through create, start, postCreate and
			// resume, and later starts reuse it, so switching tabs never recreates it; the intent
			// must name an explicit component, whose class is loaded by reflection.
			Activity activity = mActivities.get(id);
			if (activity == null) {
				Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(type, intent).create().start().postCreate(null).resume().get();
				mActivities.put(id, activity);
			}
			// The current activity changes on every start, whether it was cached or new.
			mCurrent = activity;
			return activity.getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			return mActivities.get(id);
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return mCurrent;
		}
	}
}
