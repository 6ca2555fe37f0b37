/*
 * Runs the banner ad service only on the first launch, tracked by a launch counter kept in the
 * default shared preferences.
 */
package jp.dorravel.novel.jks.client.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import bannerAdManager.BannerAdService;

/** バナー広告SDK用のWrapperクラス */
public class BannerAdClient {

	private static final String KEY_LAUNCH_COUNT = "launch_count";

	public static void check(Context application){
		if (isFirstTimeInstall(application)) {
			BannerAdService bannerAdSercvice = new BannerAdService(application);
			bannerAdSercvice.process();
		}
		// Counted after the check on every call, so the first call sees 0 and runs the service,
		// and later calls see 1 or more and skip it.
		countUpLaunch(application);
	}

	private static boolean isFirstTimeInstall(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_LAUNCH_COUNT, 0) < 1;
	}

	private static void countUpLaunch(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int count = prefs.getInt(KEY_LAUNCH_COUNT, 0);
		prefs.edit().putInt(KEY_LAUNCH_COUNT, ++count).commit();
	}
}
