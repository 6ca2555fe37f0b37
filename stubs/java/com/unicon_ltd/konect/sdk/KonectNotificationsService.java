// Stand-in for the Konect push SDK's KonectNotificationsService (com.unicon_ltd.konect.sdk). The class comment below says what it does.
package com.unicon_ltd.konect.sdk;

/**
 * Stand-in for the Konect push SDK's KonectNotificationsService (com.unicon_ltd.konect.sdk), with
 * the member the app calls: the notification icon, which is the icon of the application that
 * initialized KonectNotificationsAPI.
 */
public class KonectNotificationsService {

	public static int getIconResourceId() {
		return KonectNotificationsAPI.sContext.getApplicationInfo().icon;
	}
}
