/*
 * Connects the debug notification to an app-wide event hub in both directions.
 * registerDebugActionEvent registers this receiver with the Activity for the two debug actions and
 * with the hub. A DebugNotificationEvent from the hub then shows or hides the notification built
 * by the subclass's DebugActionNotifier. Each broadcast from that notification is re-posted to the
 * main-activity hub as a DebugActionEvent. Registration, unregistration, sending and cancelling
 * all do nothing when isDebugMode() returns false.
 */
package jp.dorravel.common.debug;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import jp.dorravel.common.util.EventHub;

/**
 * デバッグ用の状態変化データを受け取るクラスです。
 *
 */
public abstract class DebugActionReceiver extends BroadcastReceiver {

	private Activity mActivity;
	private boolean mIsDebugMode;
	private DebugActionNotifier mDebugActionNotifier;

	/** デバッグページ用のアクション */
	public static final String ACTION_INTENT_WEB_DEBUG = "jp.dorravel.common.debug.intent.action.WEB_DEBUG";
	/** アプリ側デバッグ用のアクション */
	public static final String ACTION_INTENT_APP_DEBUG = "jp.dorravel.common.debug.intent.action.APP_DEBUG";

	public static Intent createDebugSignalReceiverIntent(String action) {
		Intent intent = new Intent(action);
		// Limits delivery to receivers registered at runtime, such as this one through
		// registerReceiver, so receivers declared in the manifest never get these broadcasts.
		intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		return intent;
	}

	public DebugActionReceiver(Activity activity, boolean isDebugMode) {
		mActivity = activity;
		mIsDebugMode = isDebugMode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Forwards only the action string, which the filter restricts to WEB_DEBUG or APP_DEBUG,
		// to whatever listens on the main-activity hub.
		EventHub.getMainActivity().post(new DebugActionEvent(intent.getAction()));
	}

	public void onEventMainThread(DebugNotificationEvent event) {
		// A true flag shows or refreshes the notification and false removes it. Before
		// registration both do nothing, because the notifier is still null.
		if (event.isStartNotify()) {
			sendNotification();
		} else {
			cancelNotification();
		}
	}

	/**
	 * デバッグ時の動作（デバッグ用通知）を登録します。
	 * 通常版で有効にしたい場合は isDebugMode() を修正してください。
	 */
	public void registerDebugActionEvent() {
		if (!isDebugMode()) {
			return;
		}
		// The notifier and the broadcast registration are created once per registration, until
		// unregisterDebugActionEvent. The bus registration below still runs on every call.
		if (mDebugActionNotifier == null) {
			// The notifier is built from the Activity passed to the constructor.
			mDebugActionNotifier = createDebugActionNotifier(mActivity);
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ACTION_INTENT_WEB_DEBUG);
			intentFilter.addAction(ACTION_INTENT_APP_DEBUG);
			mActivity.registerReceiver(this, intentFilter);
		}
		EventHub.getDebugActionReceiver().register(this);
	}

	/**
	 * デバッグ時の動作（デバッグ用通知）を解除します。
	 * 通常版で有効にしたい場合は isDebugMode() を修正してください。
	 */
	public void unregisterDebugActionEvent() {
		if (!isDebugMode()) {
			return;
		}
		EventHub.getDebugActionReceiver().unregister(this);
		mActivity.unregisterReceiver(this);
		// Clearing the notifier makes the next registerDebugActionEvent build a new one and
		// register the broadcast filter again.
		mDebugActionNotifier = null;
	}

	private void sendNotification() {
		if (!isDebugMode()) {
			return;
		}

		if (mDebugActionNotifier != null) {
			mDebugActionNotifier.send();
		}
	}

	private void cancelNotification() {
		if (!isDebugMode()) {
			return;
		}
		if (mDebugActionNotifier != null) {
			mDebugActionNotifier.cancel();
		}
	}

	protected abstract DebugActionNotifier createDebugActionNotifier(Activity activity);

	/**
	 * Subclasses may override this to change when debug behaviour is active.
	 */
	protected boolean isDebugMode() {
		return mIsDebugMode;
	}

}
