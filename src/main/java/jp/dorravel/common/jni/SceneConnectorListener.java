/*
 * Callback that SceneConnector invokes with the parsed Scene when native code ends a scene.
 */
package jp.dorravel.common.jni;

public interface SceneConnectorListener {
	public void onSceneEnd(SceneConnector.Scene scene, String callbackParameter);
}
