/*
 * Exposes configuration values held on the native side through a Java singleton. Each getter and
 * setter forwards straight to a matching native method, so no value is cached in Java. Setters
 * return this so calls can be chained, for example getInstance().setEnv(env).setStoryId(id). The
 * debug URL fragment is the only value held in Java.
 */
package jp.dorravel.common.jni;

import jp.dorravel.framework.maidengine.FrameworkConfig;

public class AppConfigConnector extends FrameworkConfig {

	private static AppConfigConnector sInstance = null;
	private static String URL_FRAGMENT_PATH_DEBUG = "/debug/";

	public static AppConfigConnector getInstance() {
		// The first call creates the instance, and later calls return that same object.
		if (sInstance == null) {
			sInstance = new AppConfigConnector();
		}
		return sInstance;
	}

	protected AppConfigConnector()
	{

	}

	public AppConfigConnector setEnv(String env) {
		// Like every native method here, this throws UnsatisfiedLinkError if the library that
		// implements it has not been loaded yet.
		jni_setEnv(env);
		return this;
	}

	public String getEnv() {
		return jni_getEnv();
	}

	public String getSiteUrl() {
		return jni_getSiteUrl();
	}

	public String getResourceUrl() {
		return jni_getResourceUrl();
	}

	public String getOffsetJsonUrl() {
		return jni_getOffsetJsonUrl();
	}

	public String getStoryJsonUrl() {
		return jni_getStoryJsonUrl();
	}

	public String getStoryJsonUrl(String storyId) {
		// Passes storyId to the native overload instead of calling the no-argument form.
		return jni_getStoryJsonUrl(storyId);
	}

	public String getResourceListJsonUrl() {
		return jni_getResourceListJsonUrl();
	}

	public String getResourceListJsonUrl(String storyId) {
		return jni_getResourceListJsonUrl(storyId);
	}

	public String getPurchasePostUrl() {
		return jni_getPurchasePostUrl();
	}

	public String getSubscribePostUrl() {
		return jni_getSubscribePostUrl();
	}

	public String getZipFilePassword() {
		return jni_getZipFilePassword();
	}

	public String getFirstStoryId() {
		return jni_getFirstStoryId();
	}

	public AppConfigConnector setStoryId(String storyId) {
		// Returns this after the native call so the setter can be chained like setEnv and
		// putString.
		jni_setStoryId(storyId);
		return this;
	}

	public String getStoryId() {
		return jni_getStoryId();
	}

	public String getString(String key, String defaultVal) {
		// defaultVal is handed to native code unchanged, and native code decides what is returned
		// for a key.
		return jni_getString(key, defaultVal);
	}

	public AppConfigConnector putString(String key, String value) {
		jni_putString(key, value);
		return this;
	}

	//
	// Debug 関連
	//
	public String getUrlFragmentPathDebug() {
		// Returns the constant "/debug/" held in Java rather than a value queried from native
		// code.
		return URL_FRAGMENT_PATH_DEBUG;
	}

	//
	// native関数
	//
	public native String jni_getEnv();
	public native String jni_getEnvironmentListJson();
	public native String jni_getPreviewStoryJsonUrl();
	public native String jni_getStoryJsonUrl();
	public native String jni_getStoryJsonFilePath();
	public native String jni_getResourceListJsonUrl();
	public native String jni_getPreviewResourceListJsonUrl();
	public native String jni_getResourceListJsonFilePath();
	public native String jni_getMainStoryListJsonUrl();
	public native String jni_getOffsetJsonUrl();
	public native String jni_getOffsetJsonFilePath();
	public native String jni_getPreviewJsonUrl();
	public native String jni_getZipFilePassword();
	public native String jni_getFirstStoryId();
	public native String jni_getStoryId();
	public native String jni_getStoryJsonUrl(String storyId);
	public native String jni_getResourceListJsonUrl(String storyId);
	public native String jni_getString(String key, String defaultValue);
	public native String jni_getSubscribePostUrl();
	public native String jni_getPurchasePostUrl();
	public native String jni_getResourceUrl();
	public native String jni_getSiteUrl();
	public native void jni_setEnv(String env);
	public native void jni_setStoryId(String storyId);
	public native void jni_putString(String key, String value);
}
