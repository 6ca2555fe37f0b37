package jp.dorravel.lib.payment.v3.task;

import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.PurchaseData;

/**
 * 購入可否の判断を更新するインターフェース
 *
 */
public interface PurchaseStatusCheckInterface {

	/**
	 * サーバへの問い合わせ及び購入可否の判断を行う
	 * CheckPosition によりタイミングは
	 * <ul>
	 *     <li>before_payment : 購入前に購入可否を行う</li>
	 *     <li>after_payment : 購入後、消費を行う前に判断を行う</li>
	 * </ul>
	 *
	 * @param info 購入/消費対象
	 * @param purchaseStatusCallback 購入可否返却通知用インターフェース
	 * @param listener 問い合わせ実施側に既に設定されている消費側のコールバック
	 */
	public void checkPurchaseStatus(PurchaseData info, PurchaseStatusApiTask.PurchaseStatusCallback purchaseStatusCallback, IabListener.OnConsumeFinishedListener listener);
}
