package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.PurchaseType;

/**
 * Consumes pending consumable purchases without a purchase flow. Step 2 finishes the task, so step
 * 3 never runs.
 */
public class ConsumeRestoreTask extends ConsumeTask {

	/**
	 * Constructor
	 * @param activity Activity to launch billing window activity.
	 * @param base64PublicKey GooglePlay application billing public key.
	 */
	public ConsumeRestoreTask(Activity activity, String base64PublicKey) {
		super(activity, base64PublicKey);
	}

	/**
	 * Start task.
	 * Does not launch billing window dialog at this task.
	 * So an empty string is given as sku.
	 */
	public void start(){
		super.start(PurchaseType.inapp, "");
	}

	/**
	 * Check starting repairing parameter.
	 */
	@Override
	protected boolean checkPaymentParameter() {
		// Skips the type, sku and activity checks.
		return true;
	}

	/**
	 * Start payment step.
	 * Do not spawn payment dialog in this task.
	 * Only check status step and consume step will be returned.
	 */
	@Override
	protected void step2StartPayment(PurchaseType type, String sku, String developerPayload) {
		PurchaseLog.logd("[purchase][step2] payment is skipped in restore task.");
		finishOnSuccess(PaymentTaskResult.success());
	}
}
