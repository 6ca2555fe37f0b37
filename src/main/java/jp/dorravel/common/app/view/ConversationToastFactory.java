/*
 * Shows ConversationToasts no more often than the toast wait time allows. A ChatteringPreventer
 * built with TOAST_WAIT_TIME (4000 ms) gates each show call. Subclasses choose the layout through
 * getLayoutId.
 */
package jp.dorravel.common.app.view;

import android.content.Context;

import jp.dorravel.common.util.ChatteringPreventer;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

public abstract class ConversationToastFactory {

	private ChatteringPreventer mPreventer = new ChatteringPreventer(ConversationToast.TOAST_WAIT_TIME);
	
	protected abstract int getLayoutId();
	
	/**
	 * if toast is displaying currently, return true. 
	 */
	public boolean isShowing() {
		// Uses the WithoutUpdate check so that asking the question does not itself count as a
		// show.
		return !mPreventer.canExecuteWithoutUpdate();
	}
	
	public void show(Context context, CharSequence text) {
		// When the preventer refuses, the text is dropped and only logged; it is not queued for
		// later.
		if (mPreventer.canExecute()) {
			new ConversationToast(context, getLayoutId(), text).show();
			AppLog.logd(AppLogChannel.DEBUG, "[conversation_toast] show toast : %s", text);
		} else {
			AppLog.logd(AppLogChannel.DEBUG, "[conversation_toast] now waiting for disappearing previous toast.");
		}
	}
	
}
