// Stand-in for the Fox ad SDK's AnalyticsManager (jp.appAdForce.android). The class comment below says what it does.
package jp.appAdForce.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Fox ad SDK's AnalyticsManager (jp.appAdForce.android), with the members
 * FoxClient calls. No network: sessions and events are recorded in calls().
 */
public class AnalyticsManager {

	private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

	public static List<String> calls() {
		return sCalls;
	}

	public static void sendStartSession(Context context) {
		sCalls.add("sendStartSession");
	}

	public static void sendEvent(Context context, String eventName, String orderId, String sku, String itemName, float price, int quantity) {
		sCalls.add("sendEvent " + eventName + " " + orderId + " " + sku + " " + itemName + " " + price + " " + quantity);
	}
}
