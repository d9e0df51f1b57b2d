package com.dralatec.traceback.adevents;

import android.app.Activity;
import android.view.View;

public final class ViewFinder {

	/**
	 * @return the view of that type in the activity's hierarchy with that id, else with that tag,
	 *         or null
	 */
	public static <T extends View> T findView(Activity activity, Class<T> type, int id, String tag) {
		View root = activity.getWindow().getDecorView();
		View view = root.findViewById(id);
		if (!type.isInstance(view)) {
			view = root.findViewWithTag(tag);
		}
		return type.isInstance(view) ? type.cast(view) : null;
	}

	/**
	 * @return the current activity, as the ActivityTracker keeps it
	 */
	public static Activity getActivity() {
		return TaskDispatcher.getInstance().activityTracker.getActivity();
	}
}
