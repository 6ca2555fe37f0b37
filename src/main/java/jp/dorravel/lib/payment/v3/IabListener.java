package jp.dorravel.lib.payment.v3;

import java.util.List;

/**
 * Argument order differs between callbacks: the purchase callback gets the result first, while
 * both consume callbacks get the purchase first and the result second.
 */
public class IabListener {
    /**リスナ*/
    public interface QueryInventoryFinishedListener {
        /**
         * queryInventoryAsync()完了時に呼ばれるメソッド
         *
         * @param result        結果
         * @param inv           該当商品情報
         */
        public void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * onIabSetupFinishedが呼ばれるリスナ
     * startSetupでBillingServiceとの接続起動
     */
    public static interface OnIabSetupFinishedListener {
        /**
         * @param result
         */
        public void onIabSetupFinished(IabResult result);
    }

    /**
     * 商品の購入結果の可否を通知するリスナ
     */
    public interface OnIabPurchaseFinishedListener {
        /**
         * 購入リクエスト完了時
         *
         * @param result    結果
         * @param info      商品情報
         */
        public void onIabPurchaseFinished(IabResult result, PurchaseData info);
    }

    /**
     * 商品の消費完了時のリスナ
     */
    public interface OnConsumeFinishedListener {
        /**
         * @param purchase  消費対象商品
         * @param result    結果
         */
        public void onConsumeFinished(PurchaseData purchase, IabResult result);
    }

    /**
     * 複数商品の消費完了時のリスナ
     *
     */
    public interface OnConsumeMultiFinishedListener {
        /**
         * 複数商品の消費があったときに実行される
         *
         * @param purchases     商品
         * @param results       結果
         */
        public void onConsumeMultiFinished(List<PurchaseData> purchases, List<IabResult> results);
    }
}
