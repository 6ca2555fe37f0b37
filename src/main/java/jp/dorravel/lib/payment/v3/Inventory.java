/*
 * Keeps product details and purchase records, each in a map keyed by SKU. Lookups and membership
 * checks go straight to the maps. The list-returning methods build new lists, so callers can
 * change them without touching the maps. Adding an entry whose SKU is already present replaces the
 * earlier one.
 */
package jp.dorravel.lib.payment.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品一覧管理
 *
 */
public class Inventory {
    /**
     * These maps are package-private, so other classes in this package can read or fill them
     * directly.
     */
    Map<String, SkuInfo> mSkuMap = new HashMap<String, SkuInfo>();
    Map<String, PurchaseData> mPurchaseMap = new HashMap<String, PurchaseData>();

    /**
     * SkuIDを指定し、一つの商品情報を取得
     *
     * @param sku
     * @return sku
     */
    public SkuInfo getSkuInfo(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * SkuIDを指定し、一つの商品購入情報を取得
     *
     * @param sku
     * @return PurchaseData
     */
    public PurchaseData getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /**
     * Skuを指定し、購入情報の有無を判断
     *
     * @param sku
     * @return true 購入情報あり
     */
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /**
     * SkuIDを指定し、商品情報の存在の真偽値
     *
     * @param sku
     * @return true 商品情報保持
     */
    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    /**
     * Skuを指定し、存在するなら購入情報を削除
     * @param sku
     */
    public void erasePurchase(String sku) {
        // A SKU with no purchase record leaves the map unchanged.
        if (mPurchaseMap.containsKey(sku))
            mPurchaseMap.remove(sku);
    }

    /**
     * 購入情報のあるSku一覧
     * @return Skuのリスト
     */
    public List<String> getAllOwnedSkus() {
        // A new list is built from the key set, so its order follows the HashMap and is not
        // insertion order.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    /**
     * 購入情報のあるSku一覧を商品種別をもとに生成
     *
     * @param itemType  商品種別
     * @return 商品ID
     */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();
        // With purchases of types inapp, inapp and subs, calling with subs returns the single subs
        // SKU.
        for (PurchaseData p: mPurchaseMap.values()) {
            // SkuIDをListに収集
            if (p.getItemType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    /**
     * filterにmatchする購入情報をリストで返す
     *
     * @param filter
     * @return 購入情報リスト
     */
    public List<PurchaseData> getFilteredPurchases(InventoryFilter filter) {
        List<PurchaseData> result = new ArrayList<PurchaseData>();
        // A null filter returns every purchase, and an empty map returns an empty list.
        if (filter == null) {
            // filter未指定時は全件
            result = getAllPurchases();
        } else if (mPurchaseMap != null && !mPurchaseMap.isEmpty()) {
            for (PurchaseData p: mPurchaseMap.values()) {
                // InventoryFilterの内部メソッドが実行されて、マッチ判定なら
                if (filter.isMatch(p)) result.add(p);
            }
        }
        return result;
    }

    /**
     * 条件に関わらずすべての購入情報をリストで返す
     *
     * @return 商品リスト
     */
    public List<PurchaseData> getAllPurchases() {
        return new ArrayList<PurchaseData>(mPurchaseMap.values());
    }

    public List<SkuInfo> getAllSkuInfo() {
        return new ArrayList<SkuInfo>(mSkuMap.values());
    }

    public void addSkuInfo(SkuInfo d) {
        // Keyed by d.getSku(), so adding a second SkuInfo with the same SKU overwrites the first.
        mSkuMap.put(d.getSku(), d);
    }

    /**
     * Copies the other inventory's product details into this one, overwriting matching SKUs;
     * purchases are not copied, and a null or empty source does nothing.
     */
    public void addSkuInfoFromInventory(Inventory src) {
        if (src != null) {
            List<SkuInfo> list = src.getAllSkuInfo();
            if (list != null && list.size() > 0) {
                for (SkuInfo info: list) {
                    this.addSkuInfo(info);
                }
            }
        }
    }

    public void addPurchase(PurchaseData p) {
        // Keyed by p.getSku(), so a later purchase of the same SKU replaces the earlier one.
        mPurchaseMap.put(p.getSku(), p);
    }

    /**
     * 実装することでフィルタリングを自由に追加出来る
     * 取得するPurchaseDataの条件をisMatchに実装すればよい
     */
    public interface InventoryFilter {
        /**
         * 条件によるフィルター
         *
         * @param purchase
         * @return
         */
        public boolean isMatch(PurchaseData purchase);
    }
}
