/*
 * Request type that adds the my-page URL and the my-page JSON file path to the framework request.
 * Subclasses supply the rest of the request.
 */
package jp.dorravel.common.client;

import android.content.Context;

import jp.dorravel.framework.maidengine.client.ResourceLoaderRequest;

public abstract class AppResourceLoaderRequest extends ResourceLoaderRequest {

	public static String FILE_PATH_MY_JSON = "json/my.json";
	public static String URL_PATH_MY = "/my/";
	
	/**
	 * Null until setMyPageUrl is called; AppResourceLoaderRequestFactory.createForMyPage sets it.
	 */
	private String myPageUrl;
	
	public String getMyPageUrl() { return myPageUrl; }
	public void setMyPageUrl(String myPageUrl) { this.myPageUrl = myPageUrl; }
	
	/**
	 * The context argument is not used.
	 */
	public AppResourceLoaderRequest(Context context) {
	}

	public String getMyPageJsonFilePath() {
		return FILE_PATH_MY_JSON;
	}
}
