/*
 * Bridges scene changes between Java and native code. startScene sends a Scene's name to native
 * code, and native code reports a finished scene through the static jni_onSceneEnd, which the
 * singleton forwards to its single listener. Enum constant names are the strings exchanged in both
 * directions.
 */
package jp.dorravel.common.jni;

import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

/**
 * CPPとの連携を行うためのクラス
 */
public class SceneConnector {

	private static SceneConnector sInstance;
	public static enum Scene {
		start_game,
		adventure,
		option_menu,
		debug,
		notice
	}

	public static SceneConnector getInstance() {
		if (sInstance == null) {
			sInstance = new SceneConnector();
		}

		return sInstance;
	}

	private SceneConnectorListener mListener;

	protected SceneConnector() {

	}

	public void setListener(SceneConnectorListener listener) {
		mListener = listener;
	}

	/**
     * シーンを開始します。
	 * callbackParameter パラメータは必要があれば、Jniでの記述をご参照ください。
     *
     * @param scene Scene
     */
	public void startScene(Scene scene, String callbackParameter) {
		// toString() of these enum constants is their name, so Scene.option_menu sends
		// "option_menu". Renaming a constant changes what native code receives.
		jni_startScene(scene.toString(), callbackParameter);
	}

	/**
	 * CPP側からシーンの終了を通知した時に呼び出されます。
	 * callbackParameter パラメータは必要があれば、Jniでの記述をご参照ください。
	 *
	 * @param sceneName String
	 */
	public static void jni_onSceneEnd(String sceneName, String callbackParameter) {
		AppLog.logd(AppLogChannel.DEBUG, "[scene_manager] sceneName:%s callbackParameter:%s", sceneName, callbackParameter);
		// With no listener set, the end event is only logged and then dropped.
		if (getInstance().mListener != null) {
			// valueOf needs an exact, case-sensitive constant name, and any other string throws
			// IllegalArgumentException.
			getInstance().mListener.onSceneEnd(Scene.valueOf(sceneName), callbackParameter);
		}
	}

	/**
	 * シーンの開始処理をCpp側に通知します。
	 *
	 * @param sceneName String
	 */
	public static native void jni_startScene(String sceneName, String callbackParameter);

}
