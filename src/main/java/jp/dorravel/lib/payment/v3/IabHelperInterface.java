package jp.dorravel.lib.payment.v3;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Callers get results only through the IabListener callbacks, except queryInventory, which blocks,
 * returns directly and reports failure with IabException. The two consumeAsync overloads differ by
 * listener: one purchase with one result, or lists of each.
 */
public interface IabHelperInterface {
    /**
     * Billingが利用可能か初期チェック
     * 成否はlistenerで受け取る
     *
     * @param listener
     */
    public void startSetup(final IabListener.OnIabSetupFinishedListener listener);

    /**
     * 終了時にBillingServiceとの接続を切る
     */
    public void dispose();

    /**
     * 商品の購入画面からの結果ハンドラー
     *
     * @param requestCode
     * @param resultCode
     * @param data
     * @return
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * 商品購入
     *
     * @param context
     * @param sku                 SKU
     * @param itemType            商品種別
     * @param requestCode         リクエストコード
     * @param listener            結果リスナ
     * @param developerPayLoad    ペイロード
     */
    public void launchPurchaseFlow(final Activity context, final String sku, final String itemType, final int requestCode, final IabListener.OnIabPurchaseFinishedListener listener, final String developerPayLoad);

    /**
     * 過去に未消費な商品を復旧
     * このメソッドは同期的な処理なので非同期はqueryInventoryAsyncを利用すべき
     *
     * @param queryItemDetails
     * @return
     * @throws IabException
     */
    public Inventory queryInventory(boolean queryItemDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException;

    /**
     * 過去に未消費な商品を非同期に復旧
     *
     * @param querySkuDetails
     * @param listener
     */
    public void queryInventoryAsync(final boolean querySkuDetails,
                                    final List<String> moreSkus,
                                    final IabListener.QueryInventoryFinishedListener listener);

    /**
     * 消費済みマーク
     *
     * @param unConsumedItem
     * @param listener
     */
    public void consumeAsync(final PurchaseData unConsumedItem, final IabListener.OnConsumeFinishedListener listener);

    /**
     * 複数商品の消費済みマーク
     *
     * @param unConsumedItems
     * @param listener
     */
    public void consumeAsync(final List<PurchaseData> unConsumedItems, final IabListener.OnConsumeMultiFinishedListener listener);
}
