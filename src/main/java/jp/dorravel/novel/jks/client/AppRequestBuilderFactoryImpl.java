/*
 * Request builder factory that attaches the device's GCM registration id as the push token,
 * reading it through the base class's context each time a token is asked for.
 */
package jp.dorravel.novel.jks.client;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import jp.dorravel.common.client.AppRequestBuilderFactory;

public class AppRequestBuilderFactoryImpl extends AppRequestBuilderFactory {

	public AppRequestBuilderFactoryImpl(Context context) {
		super(context);
	}

	/* (非 Javadoc)
	 *
	 * @see jp.dorravel.common.client.AppRequestBuilderFactory#getPushToken() */
	@Override
    protected String getPushToken() {
	    return GCMRegistrar.getRegistrationId(getContext());
    }
	
}
