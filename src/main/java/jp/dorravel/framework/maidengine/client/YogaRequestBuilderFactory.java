/*
 * Produces YogaRequestBuilders that come preloaded with the seven headers YogaRequestBuilder
 * requires. create makes the builder and initBuilder fills it from getHeaders. getHeaders reads
 * auth, app, build and KPI info from the stored context at the moment it is called.
 */
package jp.dorravel.framework.maidengine.client;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.dorravel.framework.maidengine.model.info.AppInfo;
import jp.dorravel.framework.maidengine.model.info.AuthInfo;
import jp.dorravel.framework.maidengine.model.info.BuildInfo;
import jp.dorravel.framework.maidengine.model.info.KpiInfo;

public class YogaRequestBuilderFactory extends VolleyRequestBuilderFactory {

	private Context mContext;

	public YogaRequestBuilderFactory(Context context) {
		super(context);
		this.mContext = context;
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * With null it starts a new map; otherwise it writes into the given map, replacing values
	 * under the same keys, and returns that map. Values are read anew on each call.
	 */
	protected Map<String, String> getHeaders(Map<String, String> params) {
		if (params == null) {
			params = new HashMap<String, String>();
		}

		AuthInfo authInfo = AuthInfo.getInstance(getContext());
		String encryptedJson = authInfo.toEncryptedJson();
		AppInfo appInfo = new AppInfo(getContext());
		BuildInfo buildInfo = new BuildInfo();
		KpiInfo info = new KpiInfo(getContext());

		params.put(YogaRequestBuilder.HEADER_X_YOGA_AUTHORIZATION, encryptedJson);
		params.put(YogaRequestBuilder.HEADER_X_YOGA_PACKAGE_NAME, appInfo.package_name);
		params.put(YogaRequestBuilder.HEADER_X_YOGA_VERSION_CODE, String.valueOf(appInfo.version_code));
		params.put(YogaRequestBuilder.HEADER_X_YOGA_VERSION_NAME, appInfo.version_name);
		params.put(YogaRequestBuilder.HEADER_X_YOGA_BUILD_INFO, buildInfo.toString());
		// Constant value, the same for every request from this factory.
		params.put(YogaRequestBuilder.HEADER_X_YOGA_REQUEST_FROM, "native");
		params.put(YogaRequestBuilder.HEADER_X_YOGA_KPI_ID, info.getKpiId());

		return params;
	}

	protected void initBuilder(YogaRequestBuilder builder) {
		builder.putHeaders(getHeaders(null));
	}

	@Override
	public VolleyRequestBuilder create() {
		YogaRequestBuilder builder = new YogaRequestBuilder();
		initBuilder(builder);
		return builder;
	}

}
