/*
 * Holds one purchase's tracked state, one row per order id, with the raw purchase JSON it came
 * from. create copies a PurchaseData into a new row stamped as database version 2.
 * forceToConvertPurchaseData rebuilds a PurchaseData from the stored item type and JSON. Rows
 * migrated from version 1 carry the column defaults instead: database version 1 and item type
 * "inapp". These match the constants used by the upgrade in PaymentStatusHelper.
 */
package jp.dorravel.lib.payment.common.db.entity;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import jp.dorravel.lib.payment.v3.PurchaseData;

import org.json.JSONException;

@DatabaseTable
public class PaymentState extends JsonEntity {

    public static final String KEY_STATUS = "status";
    public static final String KEY_ORDER_ID = "order_id";
    public static final String KEY_PURCHASE_TOKEN = "purchase_token";
    public static final String KEY_PURCHASE_STATE = "purchase_state";
    public static final String KEY_ORIGINAL_DATA = "original_data";
    public static final String KEY_DATABASE_VERSION = "database_version";
    public static final String KEY_ITEM_TYPE = "item_type";
    public static final String KEY_UPDATED_AT = "updated_at";

    @Expose
    @DatabaseField(columnName = KEY_STATUS)
    private int status;

    /**
     * Unique constraint: inserting a second row with the same order id is rejected by the
     * database.
     */
    @Expose
    @DatabaseField(columnName = KEY_ORDER_ID, unique = true)
    private String orderId;

    @Expose
    @DatabaseField(columnName = KEY_PURCHASE_TOKEN)
    private String purchaseToken;

    @Expose
    @DatabaseField(columnName = KEY_PURCHASE_STATE)
    private Integer purchaseState;

    @Expose
    @DatabaseField(columnName = KEY_ORIGINAL_DATA)
    private String originalData;

    @Expose
    @DatabaseField(columnName = KEY_UPDATED_AT)
    private Date updatedAt;

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /*
     * for DB version 2
     */

    @Expose
    @DatabaseField(columnName = KEY_DATABASE_VERSION, defaultValue = "1")
    private Integer databaseVersion;

    /**
     * The annotation default must stay equal to DEFAULT_VALUE_ITEM_TYPE. A fresh table takes its
     * default from this annotation, while the version 2 upgrade uses the constant.
     */
    @Expose
    @DatabaseField(columnName = KEY_ITEM_TYPE, defaultValue = "inapp")
    private String itemType;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public Integer getPurchaseState() {
        return purchaseState;
    }

    public void setPurchaseState(Integer purchaseState) {
        this.purchaseState = purchaseState;
    }

    public String getOriginalData() {
        return originalData;
    }

    public void setOriginalData(String originalData) {
        this.originalData = originalData;
    }

    public Integer getDatabaseVersion() {
        return databaseVersion;
    }

    public void setDatabaseVersion(Integer databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    /*
     * implements MatchEntityInterface
     */

    @Override
    public String getRepresentativeKey() {
        // Replaces JsonEntity's id key with order_id, the column under a unique constraint.
        return KEY_ORDER_ID;
    }

    @Override
    public Object getRepresentativeValue() {
        return getOrderId();
    }

    /*
     * static helper
     */

    public static PaymentState create(PurchaseData data) {
        // Status starts at DEFAULT_VALUE_STATUS, which is -1.
        return create(data, DEFAULT_VALUE_STATUS);
    }

    public static PaymentState create(PurchaseData data, int status) {
        PaymentState state = new PaymentState();
        state.setOriginalData(data.getOriginalData());
        state.setStatus(status);
        state.setOrderId(data.getOrderId());
        state.setPurchaseToken(data.getToken());
        state.setPurchaseState(data.getPurchaseState());
        // A single Date is used for both timestamps, so a new row has createdAt equal to
        // updatedAt; it replaces the time set by JsonEntity's initializer.
        Date now = new Date();
        state.setCreatedAt(now);
        state.setUpdatedAt(now);
        // Rows built here are marked 2, unlike the 1 given to rows that already existed when the
        // version 2 migration ran.
        state.setDatabaseVersion(2);
        state.setItemType(data.getItemType());
        return state;
    }

    /**
     * 意図的にPurchaseDataを取り出すときに使用（署名検証等できなくなるのに注意）
     *
     * @return
     * @throws JSONException
     */
    public PurchaseData forceToConvertPurchaseData() throws JSONException {
        // The third argument is an empty string. Any JSONException from the PurchaseData
        // constructor propagates to the caller.
        return new PurchaseData(
                getItemType(),
                getOriginalData(),
                "");
    }

    public static final int DEFAULT_VALUE_STATUS = -1;
    public static final String DEFAULT_VALUE_ITEM_TYPE = "inapp";
    /**
     * Used with DEFAULT_VALUE_ITEM_TYPE by PaymentStatusHelper.updateDatabaseV2 as the column
     * defaults for rows made before version 2.
     */
    public static final Integer DEFAULT_VALUE_DATABASE_VERSION = 1;

}
