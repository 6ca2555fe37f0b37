// Stand-in for the Konect push SDK's KonectNotificationsAPI (com.unicon_ltd.konect.sdk). The class comment below says what it does.
package com.unicon_ltd.konect.sdk;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Konect push SDK's KonectNotificationsAPI (com.unicon_ltd.konect.sdk), with the
 * members the app calls. No network and no push server: it posts no notifications itself. An intent
 * that carries the EXTRA_* extras stands for a launch from one of its notifications: processIntent
 * hands it to the callback given to initialize. Calls are recorded in calls().
 */
public class KonectNotificationsAPI {

	private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());
	static Context sContext;
	private static IKonectNotificationsCallback sCallback;

	/** Extras of a launch from a notification (this stand-in's own names). */
	public static final String EXTRA_ID = "konect.notification.id";
	public static final String EXTRA_MESSAGE = "konect.notification.message";
	public static final String EXTRA_EXTRA = "konect.notification.extra";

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
		if (intent != null && intent.hasExtra(EXTRA_ID) && sCallback != null) {
			try {
				String extra = intent.getStringExtra(EXTRA_EXTRA);
				sCallback.onLaunchFromNotification(intent.getStringExtra(EXTRA_ID), intent.getStringExtra(EXTRA_MESSAGE),
						new JSONObject(extra != null ? extra : "{}"));
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
}
