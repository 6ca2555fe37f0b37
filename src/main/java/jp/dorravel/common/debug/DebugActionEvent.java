/*
 * Holds the action string of a debug broadcast, which DebugActionReceiver.onReceive posts to the
 * hub.
 */
package jp.dorravel.common.debug;

/**
 * デバッグ用のアクション通知イベントを定義します。
 *
 */
public class DebugActionEvent {

	private String mDebugAction;

	public DebugActionEvent(String action) {
		mDebugAction = action;
	}

	public String getAction() {
		return mDebugAction;
	}
}
