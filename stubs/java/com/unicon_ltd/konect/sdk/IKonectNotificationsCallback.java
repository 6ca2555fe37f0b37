// Stand-in for the Konect push SDK's IKonectNotificationsCallback (com.unicon_ltd.konect.sdk). The class comment below says what it does.
package com.unicon_ltd.konect.sdk;

import org.json.JSONObject;

/**
 * Stand-in for the Konect push SDK's IKonectNotificationsCallback (com.unicon_ltd.konect.sdk):
 * the callback NotificationsCallback implements for a launch from a notification.
 */
public interface IKonectNotificationsCallback {
	public void onLaunchFromNotification(String id, String message, JSONObject extra);
}
