// Stand-in for the Fox ad SDK's LtvManager (jp.appAdForce.android). The class comment below says what it does.
package jp.appAdForce.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Fox ad SDK's LtvManager (jp.appAdForce.android), with the members FoxClient
 * calls. No network: each LTV conversion is recorded in calls().
 */
public class LtvManager {

	private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

	public static List<String> calls() {
		return sCalls;
	}

	public LtvManager(AdManager adManager) {
	}

	public void sendLtvConversion(int eventValue) {
		sCalls.add("sendLtvConversion " + eventValue);
	}
}
