/*
 * Drives the store's In-app Billing v3 service: it binds to the service, checks support, launches
 * purchases, reads owned items and SKU details, and consumes items. startSetup must succeed first,
 * because the other calls check mSetupDone and mService and otherwise report that the helper is
 * not set up. A purchase spans launchPurchaseFlow, which stores the request and its listener, and
 * handleActivityResult, which the host must call with the activity result. Purchases and owned
 * items are checked against the public key given at construction. Async methods run the blocking
 * service calls on new threads and post their results to the main Looper.
 */
package jp.dorravel.lib.payment.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;

/**
 * In-app billing v3 のヘルパー
 * ストアの課金サービスに接続し、購入・所持商品の取得・消費を行う
 * 非同期処理の結果はメインスレッドでリスナに通知する
 */
public class IabHelper implements IabHelperInterface {
    // 課金APIのバージョン
    public static final int API_VERSION = 3;

    // 課金サービスの応答コード
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Used both when binding fails and when checkBillingSupported finds no service.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // ヘルパーのエラーコード (IabResult.HELPER_MESSAGES に対応)
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    /**
     * Also returned for any call made before setup has completed.
     */
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    // 課金サービスとのBundle/Intentのキー
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String BIND_PACKAGE = "com.android.vending";

    // 一度に問い合わせできるSKU数
    private static final int MAX_SKU_QUERY = 20;

    private final Context mContext;
    private final String mBase64PublicKey;
    /**
     * Bound to the main Looper at construction, so async results reach the main thread whichever
     * thread built the helper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because connection callbacks and dispose write it on the main thread, while
     * queryInventory and consume read it on worker threads.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only when bindService accepted the connection; dispose unbinds only in that case.
     */
    private boolean mBound = false;
    private volatile boolean mSetupDone = false;
    private boolean mSubscriptionsSupported = false;
    /**
     * Set by dispose and cleared by startSetup; onServiceConnected and postToMain check it to stay
     * silent after disposal.
     */
    private volatile boolean mDisposed = false;

    // 購入フロー中の情報
    private int mRequestCode;
    /**
     * These request fields outlive the flow until the next launchPurchaseFlow;
     * createRequestedPurchase reads them to describe the requested item.
     */
    private String mPurchasingItemType;
    private String mPurchasingSku;
    private String mPurchasingPayload;
    /**
     * Non-null only while a started purchase activity is still unanswered; handleActivityResult
     * treats it as the pending-flow flag.
     */
    private IabListener.OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Keeping the application context means the binding does not hold an activity; the given
        // context is used when it has none.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mBase64PublicKey = base64PublicKey;
    }

    @Override
    public void startSetup(final IabListener.OnIabSetupFinishedListener listener) {
        // Clearing the flag lets a disposed helper be set up again.
        mDisposed = false;
        // After a successful setup, repeated calls answer OK at once on the caller's thread
        // without binding again.
        if (mSetupDone) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                // This runs in the connection callback on the main thread, so the support checks
                // make blocking remote calls there. On success the listener is called later, not
                // during startSetup.
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // mSetupDone stays true here, but later calls still report not set up because they
                // also require mService.
                mService = null;
            }
        };
        Intent intent = new Intent(BIND_ACTION);
        // Setting the package makes the bind intent explicit, which bindService requires on newer
        // Android releases.
        intent.setPackage(BIND_PACKAGE);
        try {
            // When no billing service can be bound this returns false, and a SecurityException is
            // treated the same way.
            mBound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            mBound = false;
        }
        if (!mBound) {
            // On failure the listener is called synchronously, before startSetup returns.
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    // inapp の課金が可能か確認し、subs の可否を記録する
    private IabResult checkBillingSupported() {
        if (mService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        try {
            String packageName = mContext.getPackageName();
            // Setup requires in-app support; any other code is returned as is, and setup stays
            // undone.
            int response = mService.isBillingSupported(API_VERSION, packageName, PurchaseType.inapp.toString());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error checking for billing v3 support.");
            }
            // Subscription support is optional; a non-OK answer only makes subs purchases and
            // queries unavailable.
            mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName,
                    PurchaseType.subs.toString()) == BILLING_RESPONSE_RESULT_OK;
            PurchaseLog.logd("[iab_helper] subscriptions supported: %b", mSubscriptionsSupported);
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
        // Reached only after both checks pass; a RemoteException leaves mSetupDone false.
        mSetupDone = true;
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
    }

    @Override
    public void dispose() {
        PurchaseLog.logd("[iab_helper] dispose");
        // Unbinding a connection that is not bound throws IllegalArgumentException, which is
        // logged and ignored.
        if (mBound && mServiceConn != null) {
            try {
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                PurchaseLog.logw("[iab_helper] service was not bound");
            }
        }
        mBound = false;
        mSetupDone = false;
        mDisposed = true;
        mService = null;
        mServiceConn = null;
        // Dropping the listener makes a later handleActivityResult return false for a purchase
        // that was still pending.
        mPurchaseListener = null;
    }

    @Override
    public void launchPurchaseFlow(Activity context, String sku, String itemType, int requestCode,
                                   IabListener.OnIabPurchaseFinishedListener listener, String developerPayLoad) {
        // The request is stored before any check, so every failure path below can still describe
        // the requested item.
        mRequestCode = requestCode;
        mPurchasingItemType = itemType;
        mPurchasingSku = sku;
        mPurchasingPayload = developerPayLoad;
        IabResult result;
        if (!mSetupDone || mService == null) {
            result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up.");
        } else if (PurchaseType.subs.toString().equals(itemType) && !mSubscriptionsSupported) {
            result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available.");
        } else {
            try {
                Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, developerPayLoad);
                int response = getResponseCode(buyIntentBundle);
                // The buy intent is read only on an OK code, because an error bundle need not
                // carry one.
                PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK
                        ? (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT) : null;
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Unable to buy item.");
                } else if (pendingIntent == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent in the response.");
                } else {
                    // The listener is stored just before launching, so handleActivityResult can
                    // match the result. The return skips the failure report, and the outcome
                    // arrives later.
                    mPurchaseListener = listener;
                    // The result comes back to the activity under requestCode; the empty fill-in
                    // intent and zero flags leave the store's intent unchanged.
                    context.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            } catch (IntentSender.SendIntentException e) {
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
            } catch (RemoteException e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
            }
        }
        // Clearing the listener on failure means a stray activity result with the same code is not
        // reported a second time.
        mPurchaseListener = null;
        PurchaseLog.logd("[iab_helper] purchase flow failed: %s", result.toString());
        if (listener != null) {
            // On failure the listener gets a PurchaseData built from the requested type, SKU and
            // payload, with no JSON or signature. A null listener is skipped here.
            listener.onIabPurchaseFinished(result, createRequestedPurchase());
        }
    }

    // 購入を依頼した商品の情報 (JSON・署名なし)
    private PurchaseData createRequestedPurchase() {
        return new PurchaseData(mPurchasingItemType, mPurchasingSku, mContext.getPackageName(), mPurchasingPayload);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when the result is not for this helper: a different request code, or no
        // pending flow because none started, it was already answered, or dispose ran.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        IabListener.OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before reporting, so each flow is reported once.
        mPurchaseListener = null;
        PurchaseData purchase = createRequestedPurchase();
        IabResult result;
        // Null data is tested first, so a cancel that carries no data reports BAD_RESPONSE rather
        // than USER_CANCELLED.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // A missing RESPONSE_CODE counts as OK, through getResponseCode.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchase data or signature.");
            } else {
                try {
                    // On success the purchase is rebuilt from the signed JSON. If parsing fails,
                    // the requested-item description from above is reported.
                    purchase = new PurchaseData(mPurchasingItemType, purchaseData, signature);
                    // The parsed purchase is delivered whether or not the signature matches; only
                    // the result code tells the two apart.
                    result = verify(purchaseData, signature)
                            ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                            : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        PurchaseLog.logd("[iab_helper] purchase result: %s", result.toString());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    @Override
    public Inventory queryInventory(boolean queryItemDetails, List<String> moreItemSkus, List<String> moreSubsSkus)
            throws IabException {
        // Runs synchronously with blocking service calls; queryInventoryAsync calls it on a worker
        // thread.
        if (!mSetupDone || mService == null) {
            throw new IabException(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up.");
        }
        Inventory inventory = new Inventory();
        try {
            // Owned items are read before details, because querySkuDetails starts from the SKUs
            // already in the inventory.
            queryPurchases(inventory, PurchaseType.inapp.toString());
            if (queryItemDetails) {
                querySkuDetails(inventory, PurchaseType.inapp.toString(), moreItemSkus);
            }
            // Subscriptions are skipped entirely when unsupported, even if subs SKUs were
            // requested.
            if (mSubscriptionsSupported) {
                queryPurchases(inventory, PurchaseType.subs.toString());
                if (queryItemDetails) {
                    querySkuDetails(inventory, PurchaseType.subs.toString(), moreSubsSkus);
                }
            }
        } catch (RemoteException e) {
            // Only remote and JSON errors are wrapped here; an IabException from the query methods
            // passes through unchanged.
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }
        return inventory;
    }

    // 所持している商品を署名確認のうえ inventory に入れる
    private void queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException, IabException {
        // A bad signature does not stop the loop: verified items are still added, every page is
        // read, and the failure is thrown at the end.
        boolean verificationFailed = false;
        String continueToken = null;
        do {
            // The service returns owned items in pages; a null token asks for the first page.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying owned items).");
            }
            List<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            List<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signature lists pair up by index, so a missing list or a size mismatch
            // rejects the whole response.
            if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
            }
            for (int i = 0; i < dataList.size(); i++) {
                if (verify(dataList.get(i), signatureList.get(i))) {
                    PurchaseData purchase = new PurchaseData(itemType, dataList.get(i), signatureList.get(i));
                    // An item with an empty token is still added, but consume later refuses it
                    // with MISSING_TOKEN.
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        PurchaseLog.logw("[iab_helper] purchase token is empty: %s", purchase.getSku());
                    }
                    inventory.addPurchase(purchase);
                } else {
                    PurchaseLog.logw("[iab_helper] purchase signature verification failed");
                    verificationFailed = true;
                }
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        if (verificationFailed) {
            throw new IabException(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
        }
    }

    // 所持商品と追加SKUの商品情報を inventory に入れる
    private void querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus) throws RemoteException, IabException {
        // The list starts with the owned SKUs of this type, then adds the extra SKUs in order,
        // skipping nulls and duplicates.
        ArrayList<String> skuList = new ArrayList<String>(inventory.getAllOwnedSkus(itemType));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (sku != null && !skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // The query is split into batches of 20: 45 SKUs give the ranges [0,20), [20,40) and
        // [40,45). An empty list makes no call at all.
        for (int start = 0; start < skuList.size(); start += MAX_SKU_QUERY) {
            Bundle query = new Bundle();
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
                    new ArrayList<String>(skuList.subList(start, Math.min(skuList.size(), start + MAX_SKU_QUERY))));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
            int response = getResponseCode(details);
            List<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            // The response code is checked before the list, so an error code wins over a missing
            // list.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error refreshing inventory (querying prices of items).");
            } else if (detailsList == null) {
                throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getSkuDetails() doesn't contain the details list.");
            }
            for (String json : detailsList) {
                inventory.addSkuInfo(new SkuInfo(itemType, json));
            }
        }
    }

    @Override
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final IabListener.QueryInventoryFinishedListener listener) {
        // Each call starts its own thread, so concurrent calls run in parallel and are not queued.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    // The same extra list is used for both in-app and subscription details.
                    inventory = queryInventory(querySkuDetails, moreSkus, moreSkus);
                } catch (IabException e) {
                    // On failure the listener gets the exception's result and a null inventory.
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "IabHelper-queryInventory").start();
    }

    // 商品を消費済みにする (inapp のみ)
    private IabResult consume(PurchaseData purchase) {
        if (!mSetupDone || mService == null) {
            return new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB helper is not set up.");
        }
        // Only in-app items can be consumed; a null purchase or a subs item gets
        // INVALID_CONSUMPTION.
        if (purchase == null || !PurchaseType.inapp.toString().equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION, "Only inapp items can be consumed.");
        }
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "Can't consume " + purchase.getSku() + ". No token.");
        }
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
            // Any non-OK service code is passed back unchanged, with an error message.
            return response == BILLING_RESPONSE_RESULT_OK
                    ? new IabResult(response, "Successful consume of sku " + purchase.getSku())
                    : new IabResult(response, "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
        }
    }

    @Override
    public void consumeAsync(final PurchaseData unConsumedItem, final IabListener.OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final IabResult result = consume(unConsumedItem);
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        // The consume still runs when the listener is null; only the report is
                        // skipped.
                        if (listener != null) {
                            listener.onConsumeFinished(unConsumedItem, result);
                        }
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    @Override
    public void consumeAsync(final List<PurchaseData> unConsumedItems, final IabListener.OnConsumeMultiFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<IabResult> results = new ArrayList<IabResult>();
                // Items are consumed one at a time in list order, and a failure does not stop the
                // rest. The results line up by index with the input list.
                for (PurchaseData item : unConsumedItems) {
                    results.add(consume(item));
                }
                postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onConsumeMultiFinished(unConsumedItems, results);
                        }
                    }
                });
            }
        }, "IabHelper-consumeMulti").start();
    }

    // 結果はメインスレッドで通知する (dispose 後は通知しない)
    private void postToMain(final Runnable runnable) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is read when the posted task runs, so a dispose between finishing the
                // work and delivery suppresses the callback.
                if (!mDisposed) {
                    runnable.run();
                }
            }
        });
    }

    // 署名の確認 (鍵が不正な場合も失敗とする)
    private boolean verify(String signedData, String signature) {
        try {
            return Security.verifyPurchase(mBase64PublicKey, signedData, signature);
        } catch (IllegalArgumentException e) {
            // A key rejected with IllegalArgumentException counts as a failed check, so the data
            // is treated as unverified.
            PurchaseLog.loge("[iab_helper] invalid public key");
            return false;
        }
    }

    // 応答コード (キーが無い場合はOK、Bundleが無い・Integer/Long以外は不正な応答)
    private static int getResponseCode(Bundle bundle) {
        // A null bundle maps to the Integer -1002, which is returned as is. A missing key gives
        // OK, a Long 7 gives 7, and any other type gives -1002.
        Object code = bundle == null ? IABHELPER_BAD_RESPONSE : bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            // A Long is narrowed to int, keeping only its low 32 bits.
            return (int) ((Long) code).longValue();
        }
        return IABHELPER_BAD_RESPONSE;
    }
}
