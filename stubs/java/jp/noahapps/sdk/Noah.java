// Stand-in for the Noah ad SDK (jp.noahapps.sdk.Noah). The class comment below says what it does.
package jp.noahapps.sdk;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Noah ad SDK (jp.noahapps.sdk.Noah): the static calls NoahClient and
 * AdvertisementSdkActivity make and the listener interfaces the activity implements. No network:
 * connect reports to the connecting activity on its main thread (900, or 901 without app id or
 * secret key) and the activity stays connected until onPause; the banner is a plain View; offer
 * and banner wall screens are only recorded, and there are no rewards or new offers. Every call is
 * recorded in calls().
 */
public class Noah {

	private static final int SUCCESS = 900;
	private static final int FAILURE = 901;

	private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());
	private static boolean sDebugMode;
	private static Activity sActivity;
	private static View sBanner;

	public static List<String> calls() {
		return sCalls;
	}

	public static void setDebugMode(boolean debugMode) {
		sDebugMode = debugMode;
	}

	public static boolean isDebugMode() {
		return sDebugMode;
	}

	public static void connect(final Activity activity, String appId, String secretKey, int flag, final String actionId) {
		sCalls.add("connect " + appId + " " + actionId);
		final boolean valid = appId != null && appId.length() > 0 && secretKey != null && secretKey.length() > 0;
		new Handler(activity.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (valid) {
					// A banner belongs to the activity that connected.
					if (sActivity != activity) {
						sBanner = null;
					}
					sActivity = activity;
				}
				if (activity instanceof OnConnectedListener) {
					((OnConnectedListener) activity).onConnect(valid ? SUCCESS : FAILURE);
				}
				if (valid && actionId != null) {
					commit(actionId);
				}
			}
		});
	}

	public static void commit(String actionId) {
		sCalls.add("commit " + actionId);
		if (sActivity instanceof OnCommittedListener) {
			((OnCommittedListener) sActivity).onCommit(SUCCESS, actionId);
		}
	}

	public static void setGUID(String guid) {
		sCalls.add("setGUID " + guid);
		if (sActivity instanceof OnGUIDListener) {
			((OnGUIDListener) sActivity).onGUID(SUCCESS);
		}
	}

	public static void setBannerEffect(int effect) {
		sCalls.add("setBannerEffect " + effect);
	}

	public static View getBanner(int size) {
		sCalls.add("getBanner " + size);
		if (sActivity != null && sBanner == null) {
			sBanner = new View(sActivity);
		}
		return sActivity == null ? null : sBanner;
	}

	public static void closeBanner() {
		sCalls.add("closeBanner");
		sBanner = null;
	}

	public static void getRewardView() {
		sCalls.add("getRewardView");
	}

	public static void startOfferActivity(String guid, int orientation) {
		sCalls.add("startOfferActivity " + guid);
	}

	public static void startBannerWallActivity(int orientation) {
		sCalls.add("startBannerWallActivity");
	}

	public static void onPause() {
		sCalls.add("onPause");
		sActivity = null;
		sBanner = null;
	}

	public static int getRewardNum() {
		return 0;
	}

	public static boolean hasNewOffer() {
		return false;
	}

	public static String getNoahID() {
		return null;
	}

	public static String getValidityCheckToken() {
		return null;
	}

	public static boolean getBannerFlag() {
		return sActivity != null;
	}

	public static boolean getBannerWallFlag() {
		return sActivity != null;
	}

	public static boolean getOfferFlag() {
		return sActivity != null;
	}

	public static boolean getShopFlag() {
		return false;
	}

	public static boolean getReviewFlag() {
		return false;
	}

	public static boolean getRewardFlag() {
		return false;
	}

	public interface On15minutesListener {
		public void on15minutes();
	}

	public interface OnBannerListener {
		public void onBanner(int result);
	}

	public interface OnBannerViewListener {
		public void onBannerView(int result, View view);
	}

	public interface OnCommittedListener {
		public void onCommit(int result, String actionId);
	}

	public interface OnConnectedListener {
		public void onConnect(int result);
	}

	public interface OnDeletedListener {
		public void onDelete(int result);
	}

	public interface OnGetPointListener {
		public void onGetPoint(int result, int point);
	}

	public interface OnGUIDListener {
		public void onGUID(int result);
	}

	public interface OnPurchasedListener {
		public void onPurchased(int result, List<String> goodsList);
	}

	public interface OnReviewListener {
		public void onReview(int result);
	}

	public interface OnRewardViewListener {
		public void onRewardView(int result, View view);
	}

	public interface OnUsePointListener {
		public void onUsedPoint(int result, int point);
	}
}
