// Stand-in for the game's native library libotome. The class comment below says what it does.
package stubs.jni;

import android.app.ActivityThread;
import android.app.Application;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import jp.dorravel.common.jni.AppConfigConnector;

/**
 * Stand-in for the game's native library libotome, AppConfigConnector side: a Robolectric shadow
 * for every jni_* method. Values come from stub-config.properties on the classpath; the env, the
 * story id and putString values are kept as long as the application (its process) lives, so each
 * test, which gets a new application, starts clean.
 */
@Implements(AppConfigConnector.class)
public class ShadowAppConfigConnector {

	private static final String SETTINGS = "stub-config.properties";
	private static final Properties sSettings = load();
	private static State sState;

	/** What the native side keeps for one application. */
	private static class State {
		final Application application;
		final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());
		String env;
		String storyId;

		State(Application application) {
			this.application = application;
		}
	}

	@Resetter
	public static synchronized void reset() {
		sState = null;
	}

	private static synchronized State state() {
		Application application = ActivityThread.currentApplication();
		if (sState == null || sState.application != application) {
			sState = new State(application);
		}
		return sState;
	}

	private static Properties load() {
		Properties settings = new Properties();
		InputStream in = ShadowAppConfigConnector.class.getClassLoader().getResourceAsStream(SETTINGS);
		if (in == null) {
			throw new IllegalStateException(SETTINGS + " is not on the classpath");
		}
		try {
			settings.load(in);
			in.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return settings;
	}

	private static String setting(String key) {
		return sSettings.getProperty(key);
	}

	@Implementation
	protected String jni_getEnv() {
		String env = state().env;
		return env != null ? env : setting("env");
	}

	@Implementation
	protected String jni_getEnvironmentListJson() {
		return setting("env.list.json");
	}

	@Implementation
	protected String jni_getPreviewStoryJsonUrl() {
		return setting("preview.story.json.url");
	}

	@Implementation
	protected String jni_getStoryJsonUrl() {
		return jni_getStoryJsonUrl(jni_getStoryId());
	}

	@Implementation
	protected String jni_getStoryJsonFilePath() {
		return String.format(setting("story.json.file.path"), jni_getStoryId());
	}

	@Implementation
	protected String jni_getResourceListJsonUrl() {
		return jni_getResourceListJsonUrl(jni_getStoryId());
	}

	@Implementation
	protected String jni_getPreviewResourceListJsonUrl() {
		return setting("preview.resource.list.json.url");
	}

	@Implementation
	protected String jni_getResourceListJsonFilePath() {
		return String.format(setting("resource.list.json.file.path"), jni_getStoryId());
	}

	@Implementation
	protected String jni_getMainStoryListJsonUrl() {
		return setting("main.story.list.json.url");
	}

	@Implementation
	protected String jni_getOffsetJsonUrl() {
		return setting("offset.json.url");
	}

	@Implementation
	protected String jni_getOffsetJsonFilePath() {
		return setting("offset.json.file.path");
	}

	@Implementation
	protected String jni_getPreviewJsonUrl() {
		return setting("preview.json.url");
	}

	@Implementation
	protected String jni_getZipFilePassword() {
		return setting("zip.password");
	}

	@Implementation
	protected String jni_getFirstStoryId() {
		return setting("first.story.id");
	}

	@Implementation
	protected String jni_getStoryId() {
		String storyId = state().storyId;
		return storyId != null ? storyId : jni_getFirstStoryId();
	}

	@Implementation
	protected String jni_getStoryJsonUrl(String storyId) {
		return String.format(setting("story.json.url"), storyId);
	}

	@Implementation
	protected String jni_getResourceListJsonUrl(String storyId) {
		return String.format(setting("resource.list.json.url"), storyId);
	}

	@Implementation
	protected String jni_getString(String key, String defaultValue) {
		Map<String, String> values = state().values;
		synchronized (values) {
			return values.containsKey(key) ? values.get(key) : defaultValue;
		}
	}

	@Implementation
	protected String jni_getSubscribePostUrl() {
		return setting("subscribe.post.url");
	}

	@Implementation
	protected String jni_getPurchasePostUrl() {
		return setting("purchase.post.url");
	}

	@Implementation
	protected String jni_getResourceUrl() {
		return setting("resource.url");
	}

	@Implementation
	protected String jni_getSiteUrl() {
		return setting("site.url");
	}

	@Implementation
	protected void jni_setEnv(String env) {
		state().env = env;
	}

	@Implementation
	protected void jni_setStoryId(String storyId) {
		state().storyId = storyId;
	}

	@Implementation
	protected void jni_putString(String key, String value) {
		state().values.put(key, value);
	}
}
