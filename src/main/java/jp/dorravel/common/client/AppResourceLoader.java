/*
 * Resource loader for the app, with a foreground and a background shared instance plus fresh
 * instances from create. requestPrefetchResourceFromJsonFile reads a story's locally cached
 * resource-list JSON. For each next scenario id listed there, it queues a prefetch request whose
 * factory, story id and URLs come from the original request and AppConfigConnector.
 * requestSaveInviteId fetches the my-page JSON, saves its content, and reports through the
 * overridable onRequestSuccess and onRequestFailed hooks.
 */
package jp.dorravel.common.client;

import android.app.Activity;
import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.common.model.json.ProxyMyPageJson;
import jp.dorravel.framework.maidengine.client.ResourceLoader;
import jp.dorravel.framework.maidengine.client.ResourceLoaderListener;
import jp.dorravel.framework.maidengine.client.ResourceLoaderRequest;
import jp.dorravel.framework.maidengine.client.VolleyRequestBuilderFactory;
import jp.dorravel.framework.maidengine.model.json.ProxyResourceListJson;
import jp.dorravel.framework.maidengine.util.Storage;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

public class AppResourceLoader extends ResourceLoader {
	
	/**
	 * Created on the first getInstance call; it is separate from mBackgroundInstance, so the two
	 * loaders keep their own state.
	 */
	private static AppResourceLoader mInstance = null;
	private static AppResourceLoader mBackgroundInstance = null;

	public static AppResourceLoader getInstance(Context applicationContext) {
		
		// An Activity context is rejected with a RuntimeException; any other Context is accepted.
		if (applicationContext instanceof Activity) {
			throw new RuntimeException("Resource Loader should be use on applicationContext. "
									+  "DON'T use activity context.");
		}
		
		if (mInstance == null) {
			// Only the context given on the first call is used; contexts passed on later calls are
			// ignored.
			mInstance = new AppResourceLoader(applicationContext);
		}
		
		return mInstance;
	}
	
	public static AppResourceLoader getBackgroundInstance(Context applicationContext) {
		
		if (applicationContext instanceof Activity) {
			throw new RuntimeException("Resource Loader should be use on applicationContext. "
									+  "DON'T use activity context.");
		}
		
		if (mBackgroundInstance == null) {
			mBackgroundInstance = new AppResourceLoader(applicationContext);
		}
		
		return mBackgroundInstance;
	}

	/**
	 * Unlike the two getters, this builds a new loader on every call, with no context check.
	 */
	public static AppResourceLoader create(Context applicationContext) {
		return new AppResourceLoader(applicationContext);
	}

	protected AppResourceLoader(Context context) {
		super(context);
	}

	public void requestPrefetchResourceFromJsonFile(final ResourceLoaderRequest request, final String storyId) {
		
		AppLog.logd(AppLogChannel.DEBUG, "[resource_loader] startPrefetch %s", storyId);

		String resourceListJsonFilePath = request.getResourceListJsonFilePath(storyId);
		// Prefetching depends entirely on the resource list having been cached earlier; without it
		// the method returns having queued nothing.
		if (!Storage.hasLocalCache(getContext(), resourceListJsonFilePath)) {
			AppLog.logd(AppLogChannel.DEBUG, "[main_activity] unexist %s", resourceListJsonFilePath);
			return;
		}
		
		AppLog.logd(AppLogChannel.DEBUG, "[main_activity] exist: %s", resourceListJsonFilePath);
		String jsonString = Storage.slurpLocalCache(getContext(), resourceListJsonFilePath);
		final ProxyResourceListJson json = ProxyResourceListJson.parse(jsonString, ProxyResourceListJson.class);
		// A parse result of null or an empty content section ends the method silently, as does a
		// missing next-id list below.
		if (json == null || json.getContent() == null) return;
		
		List<String> nextIds = json.getContent().getNextScenarioIdList();
		if (nextIds == null) return;
		
		for (final String nextId : nextIds) {
			AppLog.logd(AppLogChannel.DEBUG, "[main_activity] next: %s", nextId);
			
			// Built from the original request, with getFactory overridden to return the original
			// request's factory, so every next story uses the same request factory.
			ResourceLoaderRequest eachRequest = new ResourceLoaderRequest(request) {
				@Override
				public VolleyRequestBuilderFactory getFactory() {
					return request.getFactory();
				}
    		};
    		
    		// ここで eachRequest を書き換え
    		
    		String storyJsonUrl    = AppConfigConnector.getInstance().getStoryJsonUrl(nextId);
    		String resourceListJsonUrl = AppConfigConnector.getInstance().getResourceListJsonUrl(nextId);
    		// The copied request's story id and URLs are replaced with those of the next id, taken
    		// from the app configuration.
    		eachRequest.setStoryId(nextId);
    		eachRequest.setStoryJsonUrl(storyJsonUrl);
			eachRequest.setResourceListJsonUrl(resourceListJsonUrl);
    		
    		// The listener only logs, so a failed prefetch has no effect beyond the log line.
    		requestPrefetchResource(eachRequest, new ResourceLoaderListener() {

				@Override
				public void onSuccess(String url) {
					AppLog.logd(AppLogChannel.DEBUG, "[resource_loader][background_download] onSuccess storyId: %s", nextId);
				}

				@Override
				public void onError(String url) {
					AppLog.logd(AppLogChannel.DEBUG, "[resource_loader][background_download] onError storyId: %s", nextId);
				}

				@Override
				public void onProgress(int count, int max) {
					AppLog.logd(AppLogChannel.DEBUG, "[resource_loader][background_download] onProgress storyId: %s", nextId);
				}

			});
		}
	}
	
	/**
	 * Empty hooks for subclasses; requestSaveInviteId calls exactly one of them for each response
	 * it receives.
	 */
	protected void onRequestSuccess(String url) {}
	protected void onRequestFailed(VolleyError error) {}
	
	public void requestSaveInviteId(AppResourceLoaderRequest request) {

		String myPageJsonFilePath = request.getMyPageJsonFilePath();
        final String myPageUrl = request.getMyPageUrl();

		// Requests the my-page JSON as ProxyMyPageJson, passing both the remote URL and the local
		// file path json/my.json.
		requestProxyJson(
			ProxyMyPageJson.class,
			myPageUrl,
			myPageJsonFilePath,
			new Response.Listener<ProxyMyPageJson>() {
				@Override
				public void onResponse(ProxyMyPageJson proxyMyPageJson) {

	        		AppLog.logd(AppLogChannel.DEBUG, "[resource_loader] mypage access success");

	        		// Missing content is passed to onRequestFailed like a failed request.
	        		if (proxyMyPageJson == null || proxyMyPageJson.getContent() == null) {
	        			AppLog.logd(AppLogChannel.ERROR, "[resource_loader] invite id response has no id.");
	        			onRequestFailed(new VolleyError("getting invite id failed."));
	        			return;
	        		}

	        		AppLog.logd(AppLogChannel.DEBUG, "[resource_loader] invite id : %s", proxyMyPageJson.getContent().getInviteId());
	        		// Saving here is what later lets AppRequestBuilderFactory attach the invite id
	        		// to requests.
	        		proxyMyPageJson.getContent().save(getContext());

	        		onRequestSuccess(myPageUrl);
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {

	        		AppLog.logd(AppLogChannel.ERROR, "[resource_loader] mypage access failed.");

	        		onRequestFailed(error);
				}
			});
    	// Called after requestProxyJson so the request just registered is run when the loader
    	// starts.
    	start();
	}
}
