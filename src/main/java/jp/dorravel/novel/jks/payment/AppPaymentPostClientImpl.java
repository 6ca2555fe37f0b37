/*
 * Specializes the shared payment post client with this app's settings: the public key comes from
 * PaymentSettings, and each call builds a new app request builder factory for requests.
 */
package jp.dorravel.novel.jks.payment;

import android.content.Context;

import jp.dorravel.common.payment.AppPaymentPostClient;
import jp.dorravel.framework.maidengine.client.VolleyRequestBuilderFactory;
import jp.dorravel.novel.jks.client.AppRequestBuilderFactoryImpl;

public class AppPaymentPostClientImpl extends AppPaymentPostClient {

    /**
     * Both status URLs, the in-app one and the subscription one, pass unchanged to the base
     * client.
     */
    public AppPaymentPostClientImpl(final Context context, final String purchaseStatusInAppUrl, final String purchaseStatusSubscribeUrl) {
        super(context, purchaseStatusInAppUrl, purchaseStatusSubscribeUrl);
    }

    @Override
    public String getBase64PublicKey(final Context context) {
        return PaymentSettings.getBase64PublicKey(context);
    }

    @Override
    public VolleyRequestBuilderFactory getRequestBuilderFactory(Context context) {
        return new AppRequestBuilderFactoryImpl(context);
    }

}
