/*
 * Holds one flag telling DebugActionReceiver to show (true) or cancel (false) the debug
 * notification.
 */
package jp.dorravel.common.debug;

/**
 * デバッグ用の通知状態イベントを定義します。
 *
 */
public class DebugNotificationEvent {

	private boolean mStartNotify;
	public DebugNotificationEvent(boolean startNotify) {
		mStartNotify = startNotify;
	}
	public boolean isStartNotify() {
		return mStartNotify;
	}
}
