/*
 * Specializes the shared purchase restore task for this app, giving it the same public key source
 * and the same request builder factory as the payment post client, so both use one key resource
 * and one request setup.
 */
package jp.dorravel.novel.jks.payment;

import android.content.Context;

import jp.dorravel.common.payment.AppPaymentRestoreTask;
import jp.dorravel.framework.maidengine.client.VolleyRequestBuilderFactory;
import jp.dorravel.novel.jks.client.AppRequestBuilderFactoryImpl;

public class AppPaymentRestoreTaskImpl extends AppPaymentRestoreTask {

    public AppPaymentRestoreTaskImpl(final Context context) {
        super(context);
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
