/*
 * Lets native code trigger clearCache on an object registered from Java. The call runs on the
 * Handler's thread and only while that object is still reachable.
 */
package jp.dorravel.common.jni;

import android.os.Handler;

import java.lang.ref.WeakReference;

import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

public class ActiveActionConnector {
	/*
	ネイティブ側から jni_clearCache が呼ばれた時に、登録された ActiveActionInterface の
	clearCache を Handler 経由で実行します。（登録されたオブジェクトが解放済みの場合は何もしません）
	*/

	public static WeakReference<ActiveActionInterface> mAction;
	public static Handler sHandler;

	static
	{
		// The no-argument Handler binds to the Looper of the thread that first initializes this
		// class. That thread must have a Looper or the constructor throws, and clearCache later
		// runs on that thread.
		sHandler = new Handler();
	}

	public static void initOnCreate(ActiveActionInterface action)
	{
		// Each call replaces the earlier registration, and the weak reference does not keep the
		// object alive.
		mAction = new WeakReference<ActiveActionInterface>(action);
	}

	public static ActiveActionInterface getInstance()
	{
		return (mAction != null) ? mAction.get() : null;
	}

	public static void jni_clearCache() {
		AppLog.logd(AppLogChannel.DEBUG, "[active_action_connector] jni_clearCache");
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				// The referent may be collected at any time, so getInstance() is read once.
				ActiveActionInterface action = getInstance();
				if(action != null) {
					action.clearCache();
					AppLog.logd(AppLogChannel.DEBUG, "[active_action_connector] clearCache executed");
				}
			}
		});
	}
}
