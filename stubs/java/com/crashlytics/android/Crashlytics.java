// Stand-in for the Crashlytics crash reporter (com.crashlytics.android). The class comment below says what it does.
package com.crashlytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Crashlytics crash reporter (com.crashlytics.android), with the member the app
 * calls. No network: nothing is reported; each start is recorded in calls().
 */
public class Crashlytics {

	private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

	public static List<String> calls() {
		return sCalls;
	}

	public static void start(Context context) {
		sCalls.add("start " + context.getPackageName());
	}
}
