package com.unicon_ltd.konect.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Konect push SDK's KonectNotificationsAPI (com.unicon_ltd.konect.sdk), with the
 * members the app calls. No network and no push server: it posts no notifications, so no intent
 * comes from one and the callback is only kept. Calls are recorded in calls().
 */
public class KonectNotificationsAPI {

	private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());
	static Context sContext;
	private static IKonectNotificationsCallback sCallback;

	public static List<String> calls() {
		return sCalls;
	}

	public static void initialize(Context context, IKonectNotificationsCallback callback) {
		sCalls.add("initialize");
		sContext = context.getApplicationContext();
		sCallback = callback;
	}

	public static void setupNotifications() {
		sCalls.add("setupNotifications");
	}

	public static void processIntent(Intent intent) {
		sCalls.add("processIntent " + intent);
	}
}
