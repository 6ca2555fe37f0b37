// Stand-in for appcompat-v7's ActionBar (android.support.v7.app). The class comment below says what it does.
package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for appcompat-v7's ActionBar (android.support.v7.app), with the members the app calls.
 * It works on the activity's platform action bar; a theme without one leaves nothing to hide.
 */
public class ActionBar {

	private final Activity mActivity;

	ActionBar(Activity activity) {
		mActivity = activity;
	}

	public void hide() {
		android.app.ActionBar actionBar = mActivity.getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	public boolean isShowing() {
		android.app.ActionBar actionBar = mActivity.getActionBar();
		return actionBar != null && actionBar.isShowing();
	}
}
