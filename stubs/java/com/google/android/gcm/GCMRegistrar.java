// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm). The class comment below says what it does.
package com.google.android.gcm;

import android.content.Context;

/**
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), with the member the
 * app calls. The registration id is kept in the app's preferences; nothing registers here, so it
 * is "" while not registered.
 */
public class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String KEY_REGISTRATION_ID = "regId";

	public static String getRegistrationId(Context context) {
		// Unlike the library, this keeps the stored id after the app's version code changes.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_REGISTRATION_ID, "");
	}
}
