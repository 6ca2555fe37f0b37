/*
 * Reuses the subscription flow to restore instead of buy: it starts as subs with an empty SKU,
 * reports its payment parameters as always valid, and replaces the payment step with an immediate
 * success finish.
 */
package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.PurchaseType;

public class SubscriptionRestoreTask
		extends SubscriptionTask {

	public SubscriptionRestoreTask(Activity activity, String base64PublicKey) {
		super(activity, base64PublicKey);
	}

	public void start() {
		super.start(PurchaseType.subs, "");
	}

	@Override
	protected boolean checkPaymentParameter() {
		// 追加パラメータがないのでtrue
		return true;
	}

	/**
	 * リストア時は支払いを行わず成功で完了する
	 *
	 * @param purchaseType 購入種別
	 * @param sku SKU
	 * @param developerPayload ペイロード
	 */
	@Override
	protected void step2StartPayment(PurchaseType purchaseType, String sku, String developerPayload) {
		// 処理ログ
		PurchaseLog.logd(
				"[purchase][step2] payment is skipped on restore task.");
		// リストア時は成功として扱う
		finishOnSuccess(PaymentTaskResult.success());
	}
}
