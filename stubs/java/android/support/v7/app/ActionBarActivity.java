// Stand-in for appcompat-v7's ActionBarActivity (android.support.v7.app). The class comment below says what it does.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for appcompat-v7's ActionBarActivity (android.support.v7.app), with the member the app
 * calls. Its action bar is the activity's own platform action bar.
 */
public class ActionBarActivity extends FragmentActivity {

	private ActionBar mSupportActionBar;

	public ActionBar getSupportActionBar() {
		if (mSupportActionBar == null) {
			mSupportActionBar = new ActionBar(this);
		}
		return mSupportActionBar;
	}
}
