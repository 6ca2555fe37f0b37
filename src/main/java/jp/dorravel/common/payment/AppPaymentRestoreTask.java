/*
 * Restores purchases in two steps, with this client doing the server status check for both. A
 * consume restore task runs first, and after any of its outcomes (success, error or cancel) a
 * subscription restore task starts. Each outcome of the subscription task is logged and then
 * reaches end. Endpoints come from AppConfigConnector at construction, while subclasses still
 * supply the request factory and public key.
 */
package jp.dorravel.common.payment;

import android.app.Activity;
import android.content.Context;

import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;
import jp.dorravel.lib.payment.v3.task.ConsumeRestoreTask;
import jp.dorravel.lib.payment.v3.task.PaymentTask;
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult;
import jp.dorravel.lib.payment.v3.task.SubscriptionRestoreTask;

/** AppPaymentPostClient を使った、課金ログの復元
 */
public abstract class AppPaymentRestoreTask extends AppPaymentPostClient {

	public AppPaymentRestoreTask(Context context) {
		// The two URLs are read once here and kept, so later config values do not reach this
		// instance.
		super(
				context, 
				AppConfigConnector.getInstance().getPurchasePostUrl(), 
				AppConfigConnector.getInstance().getSubscribePostUrl());
	}

	public void run(Activity activity) {
    	AppLog.logd(AppLogChannel.DEBUG, "[app_payment_restore_task] preparePurchase");

		final String base64PublicKey = getBase64PublicKey(getContext());
		final SubscriptionRestoreTask subsTask = new SubscriptionRestoreTask(activity, base64PublicKey);
		subsTask.setOnPurchaseFinishedListener(new PaymentTask.OnPurchaseFinishListener() {
			
			@Override
			public void onSuccess(PaymentTaskResult result) {
				AppLog.logd(AppLogChannel.PAYMENT, "[app_payment_restore_task] subscription restore success.");
				// end only logs; it is public and non-final, so a subclass can act on completion
				// of the whole restore.
				end();
			}
			
			@Override
			public void onError(PaymentTaskResult result) {
				AppLog.loge(AppLogChannel.PAYMENT | AppLogChannel.ERROR, "[app_payment_restore_task] subscription restore failure.");
				end();
			}
			
			@Override
			public void onCancel(PaymentTaskResult result) {
				AppLog.loge(AppLogChannel.PAYMENT | AppLogChannel.ERROR, "[app_payment_restore_task] subscription restore canceled.");
				end();
			}
		});
		// Status checks of both tasks go through this object's checkPurchaseStatus.
		subsTask.setPurchaseStatusCheckInterface(this);
		
		final ConsumeRestoreTask consumeTask = new ConsumeRestoreTask(activity, base64PublicKey);
		consumeTask.setOnPurchaseFinishedListener(new PaymentTask.OnPurchaseFinishListener() {

			@Override
			public void onSuccess(PaymentTaskResult result) {
				AppLog.logd(AppLogChannel.PAYMENT, "[app_payment_restore_task] consume restore success.");
				subsTask.start();
			}
			
			@Override
			public void onError(PaymentTaskResult result) {
				AppLog.loge(AppLogChannel.PAYMENT | AppLogChannel.ERROR, "[app_payment_restore_task] consume restore failure.");
				subsTask.start();
			}
			
			@Override
			public void onCancel(PaymentTaskResult result) {
				AppLog.loge(AppLogChannel.PAYMENT | AppLogChannel.ERROR, "[app_payment_restore_task] consume restore canceled.");
				subsTask.start();
			}
		});
		consumeTask.setPurchaseStatusCheckInterface(this);
		// Only the consume task is started here; the subscription task is started from its
		// listener, so it begins only after the consume task reports an outcome.
		consumeTask.start();
	}

	public void end() {
		AppLog.logd(AppLogChannel.PAYMENT, "[app_payment_restore_task] end");
	}
}
