/*
 * Holds a response code and message from a billing operation. Its predicates sort codes into
 * success, cancel, already owned and not owned, and getResponseDesc maps a code to a string
 * resource. toString writes only the exposed code and message as JSON.
 */
package jp.dorravel.lib.payment.v3;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import jp.dorravel.lib.payment.R;

/**
 * IABの結果クラス
 *
 */
public class IabResult {
    /**
     * Serialized under the key code; with message, these are the only exposed fields, so the
     * message arrays below never appear in toString output.
     */
    @SerializedName("code")
    @Expose
    private int mResponseCode;
    @SerializedName("message")
    @Expose
    private String mMessage;

    /** 文言変換 定数 */
    public static final String UNKNOWN_DESC_DESC_CODE_ERROR = "unknown error";
    /**
     * Indexed directly by the response code, so position n must hold the text for code n; codes 0
     * to 8 fill the nine entries.
     */
    public final int[] BILLING_MESSAGES = {
            // AppBilling応答コード
            R.string.__lib_purchase_billing_status_0_ok,
            R.string.__lib_purchase_billing_status_1_user_cancel,
            R.string.__lib_purchase_billing_status_2_unknown,
            R.string.__lib_purchase_billing_status_3_billing_unable,
            R.string.__lib_purchase_billing_status_4_item_unavailable,
            R.string.__lib_purchase_billing_status_5_developer_error,
            R.string.__lib_purchase_billing_status_6_error,
            R.string.__lib_purchase_billing_status_7_already_owned,
            R.string.__lib_purchase_billing_status_8_item_not_owned
    };
    // AppBillingのレンジ
    public final int[] BILLING_RANGE = {0, BILLING_MESSAGES.length - 1};
    /**
     * Indexed by the code minus IabHelper.IABHELPER_INVALID_CONSUMPTION, so position 0 is for the
     * code equal to that constant and each later position is for the code one higher.
     */
    public final int[] HELPER_MESSAGES = {
            // IabHelperServiceのエラー番号
            R.string.__lib_purchase_iabhelper_status_1010_invalid_consumption,
            R.string.__lib_purchase_iabhelper_status_1009_unable_subscription,
            R.string.__lib_purchase_iabhelper_status_1008_unknown,
            R.string.__lib_purchase_iabhelper_status_1007_notoken,
            R.string.__lib_purchase_iabhelper_status_1006_unknown_response,
            R.string.__lib_purchase_iabhelper_status_1005_user_cancel,
            R.string.__lib_purchase_iabhelper_status_1004_send_intent,
            R.string.__lib_purchase_iabhelper_status_1003_signature,
            R.string.__lib_purchase_iabhelper_status_1002_bad_response,
            R.string.__lib_purchase_iabhelper_status_1001_remote_exception
    };
    // IabHelperServiceのレンジ
    public final int[] HELPER_RANGE = {IabHelper.IABHELPER_INVALID_CONSUMPTION, IabHelper.IABHELPER_INVALID_CONSUMPTION + HELPER_MESSAGES.length - 1};

    /**
     * コンストラクタ
     *
     * @param responseCode
     * @param message
     */
    public IabResult(int responseCode, String message) {
        mResponseCode = responseCode;
        mMessage = message;
    }

    /**
     * @return message
     */
    public String getMessage() {
        return mMessage;
    }

    /**
     * @return responseCode
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * @return true if success
     */
    public boolean isSuccess() {
        // Only code 0 is a success; every other code, negative ones included, counts as failure.
        return mResponseCode == 0;
    }

    /**
     * @return true if failed.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * @return true if cancel
     */
    public boolean isCancel() {
        // Both code 1 and code -1005 count as a cancel.
        return (mResponseCode == 1)
                || (mResponseCode == -1005);
    }

    /**
     * @return true if alreadyOwned.
     */
    public boolean isAlreadyOwned() {
        return mResponseCode == 7;
    }

    /**
     * @return true if the item is not owned.
     */
    public boolean isFailureToConsumeNotOwned() {
        return mResponseCode == 8;
    }

    /**
     * レスポンスに対するメッセージ文言設定
     * @param context
     * @return resuponse desc
     */
    public String getResponseDesc(Context context) {
        // Code 7 falls in 0..8 and returns BILLING_MESSAGES[7]; a code three above HELPER_RANGE[0]
        // returns HELPER_MESSAGES[3]; any code outside both ranges gets the fixed English text,
        // not a resource.
        if (BILLING_RANGE[0] <= mResponseCode && mResponseCode <= BILLING_RANGE[1]) {
            return context.getString(BILLING_MESSAGES[mResponseCode]);
        } else if (HELPER_RANGE[0] <= mResponseCode && mResponseCode <= HELPER_RANGE[1]) {
            return context.getString(HELPER_MESSAGES[mResponseCode - HELPER_RANGE[0]]);
        }
        return UNKNOWN_DESC_DESC_CODE_ERROR;

    }

    public static GsonBuilder createGsonBuilder() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }

    @Override
    public String toString() {
        Gson gson = createGsonBuilder().create();
        return gson.toJson(this);
    }
}
