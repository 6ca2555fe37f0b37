/*
 * Builds AppResourceLoaderRequests in three forms, each starting from the subclass's create. The
 * adventure and prefetch forms fill in the zip password, offset JSON URL, story id and story and
 * resource-list JSON URLs. They then reject incomplete results with an IllegalArgumentException.
 * The my-page form sets only the my-page URL.
 */
package jp.dorravel.common.client;

import android.content.Context;

import jp.dorravel.common.jni.AppConfigConnector;

public abstract class AppResourceLoaderRequestFactory {
	
	public abstract AppResourceLoaderRequest create(Context context);
	
	public AppResourceLoaderRequest createForAdventure(Context context, String storyId) {
		// The subclass's create decides the concrete request type; the fields below are written
		// over whatever it set.
		AppResourceLoaderRequest request = create(context);
        
		request.setStoryId(storyId);
        request.setZipPassword(AppConfigConnector.getInstance().getZipFilePassword());
        request.setOffsetJsonUrl(AppConfigConnector.getInstance().getOffsetJsonUrl());
        // Both story URLs come from the configuration for this story id, unlike createForPrefetch,
        // where the caller passes them in.
        request.setStoryJsonUrl(AppConfigConnector.getInstance().getStoryJsonUrl(storyId));
        request.setResourceListJsonUrl(AppConfigConnector.getInstance().getResourceListJsonUrl(storyId));

        // Checked only after every field is set, so the exception reports a request that is
        // incomplete once fully built.
        if (!request.isValidRequestForAdventure()) {
        	throw new IllegalArgumentException("[main_resource_loader_request] invalid request for adventure");
        }
        
		return request;
	}
	
	public AppResourceLoaderRequest createForPrefetch(Context context, String storyId, String storyJsonUrl, String resourceListJsonUrl) {
		
		AppResourceLoaderRequest request = create(context);
		
		request.setZipPassword(AppConfigConnector.getInstance().getZipFilePassword());
        request.setOffsetJsonUrl(AppConfigConnector.getInstance().getOffsetJsonUrl());
        request.setStoryJsonUrl(storyJsonUrl);
		request.setResourceListJsonUrl(resourceListJsonUrl);
		request.setStoryId(storyId);
		
        // The same adventure check applies here, so a prefetch request must meet the same rules as
        // an adventure one.
        if (!request.isValidRequestForAdventure()) {
        	throw new IllegalArgumentException("[main_resource_loader_request] invalid request for adventure");
        }
        
		return request;
	}
	
	public AppResourceLoaderRequest createForMyPage(Context context) {
		// The site URL and "/my/" are joined with no separator check, so a site URL ending in "/"
		// gives a double slash.
		String myPageUrl = AppConfigConnector.getInstance().getSiteUrl() + AppResourceLoaderRequest.URL_PATH_MY;
		AppResourceLoaderRequest request = create(context);
		request.setMyPageUrl(myPageUrl);
		// No validation is done here; the request carries only the my-page URL plus whatever
		// create set.
		return request;
	}
}
