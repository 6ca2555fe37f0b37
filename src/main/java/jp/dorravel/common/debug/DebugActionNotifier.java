/*
 * Builds and posts one persistent debug notification whose tap and buttons fire broadcasts handled
 * by DebugActionReceiver. A subclass supplies the title, ticker, button labels and icon. send()
 * builds a fresh Notification through createNotification and posts it under a fixed tag and id, so
 * repeated sends replace the same entry and cancel() removes it. Each PendingIntent wraps an
 * intent from DebugActionReceiver.createDebugSignalReceiverIntent, so its broadcast reaches only
 * receivers registered at runtime.
 */
package jp.dorravel.common.debug;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

/**
 * デバック用通知のクラスです。
 *
 */
public abstract class DebugActionNotifier {

	/**
	 * Serves as both the notification id and the PendingIntent request code.
	 */
	private static final int DEBUG_NOTIFICATION_ID = 3838;
	/**
	 * Resolves to "jp.dorravel.common.debug.debug_notification", because the class's package name
	 * is "jp.dorravel.common.debug".
	 */
	private static final String DEBUG_NOTIFICATION_TAG = DebugActionNotifier.class.getPackage().getName() + ".debug_notification";

	private Context mContext;
	private NotificationManager mNotificationManager;

	public DebugActionNotifier(Context context) {
		// Keeps the application context, so the notifier does not hold on to the Activity that
		// DebugActionReceiver passes in.
		mContext = context.getApplicationContext();
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static PendingIntent createPendingIntent(Context context, String action) {
		Intent intent = DebugActionReceiver.createDebugSignalReceiverIntent(action);
		// Both PendingIntents share this request code, but their intents differ in action.
		// FLAG_UPDATE_CURRENT therefore yields two distinct PendingIntents rather than one
		// overwriting the other.
		return PendingIntent.getBroadcast(context, DEBUG_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public Notification createNotification() {

		PendingIntent webDebugIntent = createPendingIntent(mContext, DebugActionReceiver.ACTION_INTENT_WEB_DEBUG);
		PendingIntent appDebugIntent = createPendingIntent(mContext, DebugActionReceiver.ACTION_INTENT_APP_DEBUG);

		// Tapping the body and the debug-page button both fire WEB_DEBUG, and the top button fires
		// APP_DEBUG. Auto-cancel is off, so the entry stays in the shade after a tap.
		return new NotificationCompat.Builder(mContext)
				.setContentTitle(getStringContentTitle())
				.setContentText(getContentText())
				.setSmallIcon(getIconId())
				.setTicker(getStringTicker())
				.setAutoCancel(false)
				.setPriority(Notification.PRIORITY_MAX)
				.setContentIntent(webDebugIntent)
				.addAction(getIconId(), getStringMenuTop(), appDebugIntent)
				.addAction(getIconId(), getStringMenuDebugPage(), webDebugIntent)
				.build();
	}

	public void send() {
		AppLog.logd(AppLogChannel.DEBUG, "[debug_notification] send");
		if (mContext != null) {
			Notification notification = createNotification();
			mNotificationManager.notify(DEBUG_NOTIFICATION_TAG, DEBUG_NOTIFICATION_ID, notification);
		}
	}

	public void cancel() {
		AppLog.logd(AppLogChannel.DEBUG, "[debug_notification] cancel");
		if (mContext != null) {
			mNotificationManager.cancel(DEBUG_NOTIFICATION_TAG, DEBUG_NOTIFICATION_ID);
		}
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * 通知の本文テキストです（端末名・OSバージョン・アプリバージョン）。
	 */
	private String getContentText() {
		// Stays empty if the package lookup fails, and the notification then shows no body text.
		String text = "";
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			// For example, model "X1", release "8.0", SDK 26, versionName "1.2" and versionCode 12
			// give "X1 / 8.0[26] / 1.2[12]".
			text = String.format("%s / %s[%s] / %s[%d]",
					Build.MODEL,
					Build.VERSION.RELEASE,
					Build.VERSION.SDK_INT,
					packageInfo.versionName,
					packageInfo.versionCode
			);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return text;
	}

	/**
	 * 通知のタイトルです。
	 */
	protected abstract String getStringContentTitle();

	/**
	 * 通知のティッカーテキストです。
	 */
	protected abstract String getStringTicker();

	/**
	 * WEB_DEBUG アクションのメニューに表示されるテキストです。
	 */
	protected abstract String getStringMenuDebugPage();

	/**
	 * APP_DEBUG アクションのメニューに表示されるテキストです。
	 */
	protected abstract String getStringMenuTop();

	/**
	 * 小アイコンの「R.drawable.*」の番号です。
	 */
	protected abstract int getIconId();

}
