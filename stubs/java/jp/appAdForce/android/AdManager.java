// Stand-in for the Fox ad SDK's AdManager (jp.appAdForce.android). The class comment below says what it does.
package jp.appAdForce.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Fox ad SDK's AdManager (jp.appAdForce.android), with the members FoxClient
 * calls. No network: each conversion is recorded in calls().
 */
public class AdManager {

	private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

	public static List<String> calls() {
		return sCalls;
	}

	public AdManager(Context context) {
	}

	public void sendConversion(String value) {
		sCalls.add("sendConversion " + value);
	}
}
