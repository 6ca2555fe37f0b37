/*
 * Supplies the Noah plugin client with its app id, secret key, action id and debug flag, all read
 * from app resources, and with the ids of the banner and reward views it fills.
 */
package jp.dorravel.novel.jks.client.ad;

import android.app.Activity;

import jp.dorravel.novel.jks.R;
import jp.dorravel.plugin.noah.NoahClient;

public class NoahClientImpl extends NoahClient {

	public NoahClientImpl(Activity activity) {
		super(activity);
	}

	@Override
	protected String getAppId() {
		return getContext().getString(R.string.sdk_noah_app_id);
	}

	@Override
	protected String getSecretKey() {
		return getContext().getString(R.string.sdk_noah_secret_key);
	}

	@Override
	protected String getActionId() {
		return getContext().getString(R.string.sdk_noah_action_id);
	}

	@Override
	protected boolean isDebugMode() {
		return getContext().getResources().getBoolean(R.bool.sdk_noah_debug_mode);
	}

	@Override
	protected int getNoahBannerLayoutId() {
		return R.id.noah_banner_layout;
	}

	@Override
	protected int getNoahRewordLayoutId() {
		return R.id.noah_reward_layout;
	}

}
