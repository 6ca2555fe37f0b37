/*
 * Keeps this app's in-app billing product ids and reads its billing public key from a string
 * resource. The three subscription ids are public constants and also lead the full id list, which
 * then adds credit packs in regular, sale and beginner sale forms.
 */
package jp.dorravel.novel.jks.payment;

import android.content.Context;

import jp.dorravel.novel.jks.R;

public class PaymentSettings {
    /**
     * 定期購読のアイテム
     */
    public static final String SKU_SUBSCRIPTION_BRONZE = "jp.dorravel.novel.jks.item.subscription.bronze";
    public static final String SKU_SUBSCRIPTION_SILVER = "jp.dorravel.novel.jks.item.subscription.silver";
    public static final String SKU_SUBSCRIPTION_GOLD = "jp.dorravel.novel.jks.item.subscription.gold";

    /**
     * ツールに保持するsku配列
     */
    private static String[] sSkuInitialArrays = {
            SKU_SUBSCRIPTION_BRONZE,
            SKU_SUBSCRIPTION_SILVER,
            SKU_SUBSCRIPTION_GOLD,
            "jp.dorravel.novel.jks.item.credit.135",
            "jp.dorravel.novel.jks.item.credit.68",
            "jp.dorravel.novel.jks.item.credit.40",
            "jp.dorravel.novel.jks.item.credit.26",
            "jp.dorravel.novel.jks.item.credit.15",
            "jp.dorravel.novel.jks.item.credit.6",
            "jp.dorravel.novel.jks.item.credit.1",
            "jp.dorravel.novel.jks.item.credit.135.sale",
            "jp.dorravel.novel.jks.item.credit.68.sale",
            "jp.dorravel.novel.jks.item.credit.40.sale",
            "jp.dorravel.novel.jks.item.credit.26.sale",
            "jp.dorravel.novel.jks.item.credit.15.sale",
            "jp.dorravel.novel.jks.item.credit.6.sale",
	        "jp.dorravel.novel.jks.item.credit.135.sale.beginner",
	        "jp.dorravel.novel.jks.item.credit.68.sale.beginner",
	        "jp.dorravel.novel.jks.item.credit.40.sale.beginner",
	        "jp.dorravel.novel.jks.item.credit.26.sale.beginner",
	        "jp.dorravel.novel.jks.item.credit.15.sale.beginner",
	        "jp.dorravel.novel.jks.item.credit.6.sale.beginner",
    };

    /**
     * Reads the key from the payment_public_key string resource through the given context; both
     * payment implementations call this.
     */
    public static String getBase64PublicKey(final Context context) {
        return context.getString(R.string.payment_public_key);
    }

    /**
     * Returns the shared array itself, so any element a caller changes is seen by later callers.
     * It holds 22 ids: three subscriptions, seven regular credit packs, then six sale and six
     * beginner sale packs, with no sale form of the 1 pack.
     */
    public static String[] getInitialSkuArrays() {
        return sSkuInitialArrays;
    }
}
