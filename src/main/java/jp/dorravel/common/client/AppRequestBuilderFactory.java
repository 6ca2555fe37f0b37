/*
 * Adds app-specific data to every request built by the framework factory. Each builder gets the
 * push token header, and gets the saved invite id as a query parameter when one exists.
 */
package jp.dorravel.common.client;

import android.content.Context;

import jp.dorravel.common.model.json.MyPageJson;
import jp.dorravel.framework.maidengine.client.YogaRequestBuilder;
import jp.dorravel.framework.maidengine.client.YogaRequestBuilderFactory;

public abstract class AppRequestBuilderFactory extends YogaRequestBuilderFactory {

	public static final String KEY_QUERY_PARAM_INVITE_ID = "__u";

	public AppRequestBuilderFactory(Context context) {
		super(context);
    }

	protected abstract String getPushToken();

	@Override
	protected void initBuilder(YogaRequestBuilder builder) {
		// The base setup runs first, so the header and parameter added below go on top of it.
		super.initBuilder(builder);

        // push token
		builder.putHeader("X-Push-Token", getPushToken());

		// invite id
		String inviteId = MyPageJson.getSavedInviteId(getContext());
		// The parameter is left out when no invite id has been saved yet, for example before
		// requestSaveInviteId has stored one.
		if (inviteId != null) {
			builder.putQueryParam(KEY_QUERY_PARAM_INVITE_ID, inviteId);
		}
	}
}
