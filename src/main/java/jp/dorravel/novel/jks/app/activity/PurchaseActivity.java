/*
 * Adapts the shared purchase activity to this app. It builds the payment post client from the base
 * class's in-app and subscription status URLs and reads the public key from PaymentSettings. After
 * the base class handles each activity result, it passes any returned intent data to the Fox
 * client.
 */
package jp.dorravel.novel.jks.app.activity;

import android.content.Intent;
import android.os.Bundle;

import jp.dorravel.common.app.activity.AbstractPurchaseActivity;
import jp.dorravel.common.payment.AppPaymentPostClient;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;
import jp.dorravel.novel.jks.client.ad.FoxClient;
import jp.dorravel.novel.jks.payment.AppPaymentPostClientImpl;
import jp.dorravel.novel.jks.payment.PaymentSettings;

public class PurchaseActivity extends AbstractPurchaseActivity {

    private FoxClient mFoxClient = null;

    @Override
    protected AppPaymentPostClient createAppPaymentPostClient() {
        return new AppPaymentPostClientImpl(getApplicationContext(),
                getPurchaseStatusInAppUrl(), getPurchaseStatusSubscribeUrl());
    }

    @Override
    protected String getBase64PublicKey() {
        return PaymentSettings.getBase64PublicKey(getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFoxClient = new FoxClient(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mFoxClient is set in onCreate; together the two checks skip the hand-off when the client
        // is missing or the result carries no data intent.
        if (mFoxClient != null) {
            if (data != null) {
                AppLog.logd(AppLogChannel.DEBUG, "[purchase] send data to fox. %s", data.toString());
                mFoxClient.savePurchaseData(data);
            }
        }
    }
}
