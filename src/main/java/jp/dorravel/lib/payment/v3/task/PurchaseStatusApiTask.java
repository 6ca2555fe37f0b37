/*
 * Adds a pluggable server check to a billing task. Subclasses call checkPurchaseStatus with a
 * purchase and a callback; the purchase state is logged and the check goes to the configured
 * PurchaseStatusCheckInterface. Its answer comes back through PurchaseStatusCallback together with
 * the purchase and the consume listener that were passed in.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.PurchaseData;

public abstract class PurchaseStatusApiTask
		extends PaymentTask {

	// 購入可否の確認タイミング
	public enum CheckPosition {
		before_payment, // 購入開始時に確認
		after_payment // 購入完了時に確認
	}

	//サーバーへの問い合わせ完了時のコールバック
	public interface PurchaseStatusCallback {
		//サーバーへの問い合わせが完了したタイミングで呼ばれる
		public void onResult(PaymentTaskResult result, PurchaseData info, IabListener.OnConsumeFinishedListener consumeFinishedListener);
	}

	//サーバーへの問い合わせ実装を行うインターフェース
	private PurchaseStatusCheckInterface mPurchaseStatusCheckInterface;

	public PurchaseStatusApiTask(Context context, String base64PublicKey) {
		super(context, base64PublicKey);
	}

	/**
	 * サーバ問い合わせを行うインターフェースを設定する
	 * @param purchaseStatusCheckInterface サーバ問い合わせを行うインターフェース
	 */
	public void setPurchaseStatusCheckInterface(PurchaseStatusCheckInterface purchaseStatusCheckInterface) {
		// Can be set or replaced before any check; null makes checks fall back to the 400 result.
		mPurchaseStatusCheckInterface = purchaseStatusCheckInterface;
	}

	/**
	 * サーバ問い合わせを行うインターフェースを取得する
	 * @return サーバ問い合わせを行うインターフェース
	 */
	public PurchaseStatusCheckInterface getPurchaseStatusCheckInterface() {
		return mPurchaseStatusCheckInterface;
	}

	/**
	 * 指定購入情報をサーバーに送信して購入可否を問い合わせる。
	 * 送信する情報は実装クラスにより可変となる。
	 *
	 * 主に以下の時点で呼ばれる。
	 * <ul>
	 *     <li>before_payment : 購入フローの最初</li>
	 *     <li>after_payment : 購入一通りの成功後、消費に入る前</li>
	 * </ul>
	 *
	 * @param info 購入/消費対象
	 * @param purchaseStatusCallback 購入可否返却通知用インターフェース
	 * @param listener 問い合わせ実施側に既に設定されている消費側のコールバック
	 */
	protected void checkPurchaseStatus(PurchaseData info, PurchaseStatusCallback purchaseStatusCallback, IabListener.OnConsumeFinishedListener listener) {
		// The state is logged before the check whether or not an interface is set.
		logState(info);
		// インターフェース設定時のみ実施
		PurchaseStatusCheckInterface checkInterface = getPurchaseStatusCheckInterface();
		if (checkInterface != null) {
			checkInterface.checkPurchaseStatus(info, purchaseStatusCallback, listener);
		} else {
			//設定自体が無い場合はデフォルトのステータス400を返却する
			PurchaseLog.logw("[xxx] no listener, check status passed. default status is 400");
			logStepMessage("[xxx] no listener, check status passed. default status is 400");
			// With no interface the callback runs at once on this thread with a 400 BAD REQUEST
			// result, so purchaseStatusCallback must not be null.
			purchaseStatusCallback.onResult(PaymentTaskResult.serverResult(PaymentTaskResult.HTTP_STATUS_400_BAD_REQUEST), info, listener);
		}
	}

}
