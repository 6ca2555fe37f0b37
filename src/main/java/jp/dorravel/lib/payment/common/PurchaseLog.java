/*
 * A switchable wrapper over android.util.Log. Nothing is written until setEnableLog(true), and
 * each message goes out under the current tag with getSourceTag(3) appended.
 */
package jp.dorravel.lib.payment.common;

import android.content.Context;
import android.util.Log;

public class PurchaseLog {

	private static String TAG = "PurchaseLog";

	/**
	 * Logging is off by default, and while it stays off every log method returns -1 without
	 * formatting anything.
	 */
	private static boolean ENABLE_LOG = false;

	public static void setEnableLog(boolean enable) {
		ENABLE_LOG = enable;
	}

	public static boolean isEnableLog() {
		return ENABLE_LOG;
	}

	/**
	 * From this call on, the tag becomes the application's package name instead of "PurchaseLog".
	 */
	public static void setTag(Context context) {
		TAG = context.getPackageName();
	}

	/**
	 * String.format runs only when args are given, so logd("100%") prints as is, while
	 * logd("sku:%s", "a") prints "sku:a". The return value is what Log.d returns.
	 */
	public static int logd(String format, Object... args) {
		int result = -1;
		if (isEnableLog()) {
			if (args != null && args.length > 0) {
				result = _logd(String.format(format, args));
			} else {
				result = _logd(format);
			}
		}
		return result;
	}

	public static int logw(String format, Object... args) {
		int result = -1;
		if (isEnableLog()) {
			if (args != null && args.length > 0) {
				result = _logw(String.format(format, args));
			} else {
				result = _logw(format);
			}
		}
		return result;
	}

	public static int loge(String format, Object... args) {
		int result = -1;
		if (isEnableLog()) {
			if (args != null && args.length > 0) {
				result = _loge(String.format(format, args));
			} else {
				result = _loge(format);
			}
		}
		return result;
	}

	private static int _logd(String message) {
		return Log.d(TAG, message + getSourceTag(3));
	}

	private static int _logw(String message) {
		return Log.w(TAG, message + getSourceTag(3));
	}

	private static int _loge(String message) {
		return Log.e(TAG, message + getSourceTag(3));
	}

	public static String getSourceTag(int depth) {
		SourceInfo sourceInfo = new SourceInfo(depth);
		return sourceInfo.getConsoleLogFormat();
	}

}
