// Stand-in for the game's native library libotome. The class comment below says what it does.
package stubs.jni;

import android.app.ActivityThread;
import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;

import jp.dorravel.common.jni.SceneConnector;

/**
 * Stand-in for the game's native library libotome, SceneConnector side: a Robolectric shadow of
 * jni_startScene that records each scene started and its parameter, and plays nothing. A scene
 * ends when SceneConnector.jni_onSceneEnd is called, as the engine does when the player finishes it.
 * The record lives as long as the application (its process), so each test starts clean.
 */
@Implements(SceneConnector.class)
public class ShadowSceneConnector {

	private static Application sApplication;
	private static final List<String> sScenes = new ArrayList<String>();
	private static final List<String> sParameters = new ArrayList<String>();

	@Resetter
	public static synchronized void reset() {
		sApplication = null;
		sScenes.clear();
		sParameters.clear();
	}

	private static void startCleanForNewApplication() {
		if (sApplication != ActivityThread.currentApplication()) {
			reset();
			sApplication = ActivityThread.currentApplication();
		}
	}

	@Implementation
	protected static synchronized void jni_startScene(String sceneName, String callbackParameter) {
		startCleanForNewApplication();
		sScenes.add(sceneName);
		sParameters.add(callbackParameter);
	}

	/** The names of the scenes started, in order. */
	public static synchronized List<String> scenes() {
		startCleanForNewApplication();
		return new ArrayList<String>(sScenes);
	}

	/** The parameters of the scenes started, in the order of scenes(). */
	public static synchronized List<String> parameters() {
		startCleanForNewApplication();
		return new ArrayList<String>(sParameters);
	}

	public static synchronized String lastScene() {
		List<String> scenes = scenes();
		return scenes.isEmpty() ? null : scenes.get(scenes.size() - 1);
	}

	public static synchronized String lastParameter() {
		List<String> parameters = parameters();
		return parameters.isEmpty() ? null : parameters.get(parameters.size() - 1);
	}
}
