/*
 * Represents one purchase as its item type, raw JSON and signature, with the JSON parsed into an
 * OriginalData object. The three-argument constructor parses billing JSON; the four-argument one
 * builds the data directly and has no JSON or signature. Accessors read from the parsed data, and
 * toJson serializes the exposed fields, including the nested data.
 */
package jp.dorravel.lib.payment.v3;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BillingServiceから返される購入情報を表現する
 * Constructorのみにより生成可能
 */
public class PurchaseData {
    /**
     * itemType inapp,subs.. etc
     */
    @Expose
    private String itemType;
    /**
     * MarketBillingから受け取ったJSONデータ
     */
    @Expose
    private String originalJson;
    /**
     * JSONに対するMarketからの署名
     */
    @Expose
    private String signature;
    /**
     * The package name, token, SKU and payload getters read this field without a null check, while
     * the time, state and order id getters check for null.
     */
    @Expose
    private OriginalData data;

    /**
     * 商品購入情報
     *
     * @param itemType          商品識別ID
     * @param originalJson      MarketBillingから受け取った　JSONデータそのもの
     * @param signature         JSONに対するMarketからのサイン
     * @throws org.json.JSONException
     */
    public PurchaseData (String itemType, String originalJson, String signature)  throws JSONException {
        this.itemType = itemType;
        this.originalJson = originalJson;
        this.signature = signature;
        // The JSONObject is built only to check the syntax and is then discarded; malformed input
        // throws JSONException before Gson maps the JSON keys onto OriginalData fields.
        new JSONObject(originalJson);
        Gson gson = createGsonBuilder().create();
        this.data = gson.fromJson(this.originalJson, OriginalData.class);
    }

    /**
     * 購入コンストラクタ
     * JSONデータ・署名無しで生成する
     *
     * @param itemType          itemType 商品識別ID
     * @param productId         SKU
     * @param packageName       package name
     * @param developerPayload  payload
     */
    public PurchaseData(String itemType,
                        String productId, String packageName, String developerPayload) {
        this.itemType = itemType;
        this.originalJson = null;
        this.signature = null;

        // With no JSON, getOriginalData and the signature are null, and the data holds state -1,
        // null order id and token, and the current time.
        this.data = new OriginalData(packageName, productId, developerPayload);
    }

    public String getPackageName() { return this.data.packageName; }

    /**
     * 購入トークンを返す
     *
     * @return purchaseToken
     */
    public String getToken() {
        return this.data.purchaseToken;
    }

    /**
     * @return SKU
     */
    public String getSku() {
        return this.data.productId;
    }

    /**
     * @return developerPayload
     */
    public String getDeveloperPayload() {
        return this.data.developerPayload;
    }

    /**
     * @return itemType
     */
    public String getItemType() {
        return this.itemType;
    }

    /**
     * 購入時刻を返す
     *
     * @return　purchaseTime
     */
    public long getPurchaseTime() {
        // Returns -1 when there is no parsed data.
        return this.data == null ? -1 : this.data.purchaseTime;
    }

    /**
     * @return purchaseState
     */
    public int getPurchaseState() {
        return this.data == null ? -1 : this.data.purchaseState;
    }

    /**
     * @return orderId
     */
    public String getOrderId() {
        return this.data == null ? null : this.data.orderId;
    }

    /**
     * JSON文字列がそのまま格納される
     *
     * @return JSON
     */
    public String getOriginalData() { return this.originalJson; }

    /**
     * 元データを暗号化して返す
     * @param context Context
     * @return       暗号化した元データ
     */
    public String getEncryptedOriginalData(Context context) {
        // Encryption is done by Security.getEncryptData, given a fixed string literal and the raw
        // JSON; for objects made by the four-argument constructor that JSON is null.
        return Security.getEncryptData(context, "0123456789abcdef", getOriginalData());
    }

    protected GsonBuilder createGsonBuilder() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    public String toJson() {
        Gson gson = createGsonBuilder().create();
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

    /**
     * 商品データクラス
     * PurchaseDataでgsonによるデータマッピングを行う
     *
     */
    public class OriginalData {
        @Expose private String packageName = null;
        @Expose private String productId = null;
        @Expose private String developerPayload = null;
        @Expose private String orderId = null;
        @Expose private int purchaseState = -1;
        /**
         * Set when the object is created, and set again by the three-argument constructor.
         */
        @Expose private long purchaseTime = System.currentTimeMillis();
        @Expose private String purchaseToken = null;

        public OriginalData() {}

        /**
         * Runs the no-argument constructor first, then sets the three given values and resets the
         * other fields to the same defaults as their initializers.
         */
        public OriginalData(String packageName, String productId, String developerPayload) {
            this();
            this.packageName = packageName;
            this.productId = productId;
            this.developerPayload = developerPayload;
            this.orderId = null;
            this.purchaseState = -1;
            this.purchaseTime = System.currentTimeMillis();
            this.purchaseToken = null;
        }
    }
}
