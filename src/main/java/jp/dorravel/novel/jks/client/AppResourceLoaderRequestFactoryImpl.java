/*
 * Builds resource loader requests whose builder factory is the app's AppRequestBuilderFactoryImpl,
 * so loader requests carry the GCM push token.
 */
package jp.dorravel.novel.jks.client;

import android.content.Context;

import jp.dorravel.common.client.AppResourceLoaderRequest;
import jp.dorravel.common.client.AppResourceLoaderRequestFactory;
import jp.dorravel.framework.maidengine.client.VolleyRequestBuilderFactory;

public class AppResourceLoaderRequestFactoryImpl extends AppResourceLoaderRequestFactory {
	@Override
	public AppResourceLoaderRequest create(Context context) {
		return new AppResourceLoaderRequest(context) {
			@Override
			public VolleyRequestBuilderFactory getFactory() {
				// A new factory is created on every getFactory call, bound to the context passed
				// to create.
				return new AppRequestBuilderFactoryImpl(context);
			}
		};
	}
}
