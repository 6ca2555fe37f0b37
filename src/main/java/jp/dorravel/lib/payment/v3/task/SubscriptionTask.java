/*
 * Runs a subscription purchase as a chain of asynchronous steps, where each callback starts the
 * next step. Step 1 queries the inventory and checks the status of each owned subscription. Step 2
 * launches the purchase flow, and step 3 repeats the inventory check after payment. The stepX and
 * stepY methods serve both checks, and the CheckPosition carried through them decides whether
 * finishing leads on to payment or to success. A failed query, status check or payment ends the
 * task through finishOnError or finishOnCancel, and no later step runs.
 */
package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;

public class SubscriptionTask extends PurchaseStatusApiTask {

    /**
     * Kept here so getPurchaseActivity can hand the launching activity to the purchase flow and to
     * the parameter check.
     */
    private Activity mActivity = null;

    public SubscriptionTask(Activity activity, String base64PublicKey) {
        super(activity, base64PublicKey);
        mActivity = activity;
    }

    @Override
    protected boolean checkTaskParameter() {
        // The && short-circuits, so the payment checks run only when the superclass checks pass.
        return super.checkTaskParameter() && checkPaymentParameter();
    }

    protected boolean checkPaymentParameter() {
        // Checks run in this order and only the first failing one is logged; result stays false
        // unless all three pass.
        boolean result = false;
        if (getType() != PurchaseType.subs) {
            PurchaseLog.logd("[subscription_task] The purchase type must be subs.");
        } else if (getSku() == null) {
            PurchaseLog.logd("[subscription_task] sku must not be null.");
        } else if (getPurchaseActivity() == null) {
            PurchaseLog.logd("[subscription_task] activity must not be null.");
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onStartStepAction() {
        // 決済処理開始
        step1CheckList();
    }

    // ----- 支払い処理開始までステップ準備 ----- //

    public void step1CheckList() {
        logStepMessage("[step1] check list start");
        // This check ends in onStepYPurchaseStatusCheckFinished, which maps before_payment to
        // onStep1CheckListFinished and so on to payment.
        stepXCheckList(CheckPosition.before_payment);
    }

    protected void onStep1CheckListFinished() {
        logStepMessage("[step1] check list end");
        // step2
        step2StartPayment(getType(), getSku(), getDeveloperPayload());
    }

    // ----- 支払い処理 ----- //

    protected void step2StartPayment(PurchaseType type, String sku, String developerPayload) {
        logStepMessage("[step2] start payment start");
        Activity activity = getPurchaseActivity();
        int requestCode = getRequestCode();
        final IabListener.OnIabPurchaseFinishedListener listener
                = new IabListener.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result,
                                              PurchaseData info) {
                onStep2StartPaymentFinished(result, info);
            }
        };
        // Completion arrives later through the listener in onStep2StartPaymentFinished, not as a
        // return value.
        getIabHelper().launchPurchaseFlow(
                activity, sku, type.toString(), requestCode, listener, developerPayload);
    }

    protected void onStep2StartPaymentFinished(IabResult result,
                                               PurchaseData info) {
        logStepMessage("[step2] start payment end");
        // Outcomes are tested in this order: success moves to the after-payment check,
        // already-owned and cancel both end as a cancel rather than an error, and anything else is
        // an error.
        if (result.isSuccess()) {
            PurchaseLog.logd("[purchase][step2] payment success");
            step3CheckList();
        } else if (result.isAlreadyOwned()) {
            PurchaseLog.logd("[purchase][step2] payment already owned");
            finishOnCancel(PaymentTaskResult.create(result));
        } else if (result.isCancel()) {
            PurchaseLog.logd("[purchase][step2] payment cancel");
            finishOnCancel(PaymentTaskResult.create(result));
        } else {
            PurchaseLog.logd("[purchase][step2] payment failure");
            finishOnError(PaymentTaskResult.create(result));
        }
    }

    // ----- 支払い処理完了後ステップ ----- //

    public void step3CheckList() {
        logStepMessage("[step3] check list start");
        // Same check as step 1, but the after_payment position makes its end lead to
        // onStep3CheckListFinished.
        stepXCheckList(CheckPosition.after_payment);
    }

    protected void onStep3CheckListFinished() {
        logStepMessage("[step3] check list end");
        PurchaseLog.logd("[purchase] congratulations all flow passed successfully!!");
        // Reached only after the check before payment, the payment and the check after payment
        // have all passed.
        finishOnSuccess(PaymentTaskResult.success());
    }

    // ----- ステップ ----- //

    // 現在の支払い状態をチェックする処理
    public void stepXCheckList(final CheckPosition position) {
        logStepMessage("[stepX][%s] check list start", position.toString());
        // position is final so the anonymous listener can capture it and pass it back with the
        // result.
        getIabHelper().queryInventoryAsync(true, null,
                new IabListener.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result,
                                                         Inventory inventory) {
                        onStepXCheckListFinished(position, result, inventory);
                    }
                });
    }

    protected void onStepXCheckListFinished(CheckPosition position, IabResult result,
                                            Inventory inventory) {
        logStepMessage("[stepX][%s] check list end", position);
        List<PurchaseData> list = null;
        // A failed query ends the task here, so stepY is never reached.
        if (result.isFailure()) {
            finishOnError(PaymentTaskResult.create(result));
        } else {
            // A null inventory leaves list null, which stepY treats like an empty list, finishing
            // the check at once.
            if (inventory != null) {
                PurchaseLog.logd("[purchase][stepX] inventory is not null");
                list = inventory.getFilteredPurchases(getInventoryFilter());
            }
            stepYPurchaseStatusCheck(position, list);
        }
    }

    protected void stepYPurchaseStatusCheck(final CheckPosition position,
                                            final List<PurchaseData> list) {
        logStepMessage("[stepY][%s] purchase status check start", position.toString());
        if (list == null || list.isEmpty()) {
            PurchaseLog.logd("[purchase][stepY][%s] no subscription list found.", position.toString());
            onStepYPurchaseStatusCheckFinished(position);
        } else {
            // Purchases are checked one at a time: each success advances count and starts the next
            // check with this same callback, so count carries over between items. For two items,
            // item 0 succeeds (count 1, less than 2, check item 1), then item 1 succeeds (count 2,
            // finish). Each stepY call builds a fresh callback, so the counts of the before and
            // after checks do not mix.
            PurchaseStatusCallback callback = new PurchaseStatusCallback() {
                private int count = 0;

                @Override
                public void onResult(PaymentTaskResult result,
                                     PurchaseData data, IabListener.OnConsumeFinishedListener listener) {
                    logState(data, result.getResponseCode());
                    if (result.isSuccess()) {
                        PurchaseLog.logd("[purchase][stepY][%s] PurchaseStatus onSuccess %d",
                                position.toString(), count);
                        count++;
                        if (count >= list.size()) {
                            onStepYPurchaseStatusCheckFinished(position);
                        } else {
                            checkPurchaseStatus(list.get(count), this, null);
                        }
                    } else {
                        PurchaseLog.logd("[purchase][stepY][%s] PurchaseStatus onFalse", position.toString());
                        // The first failing check stops the chain; the remaining purchases are not
                        // checked.
                        finishOnError(result);
                    }
                }
            };
            checkPurchaseStatus(list.get(0), callback, null);
        }
    }

    protected void onStepYPurchaseStatusCheckFinished(CheckPosition callbackPosition) {
        logStepMessage("[stepY][%s] purchase status check end", callbackPosition.toString());
        // The position decides which step continues; any other value ends the task with a task
        // error.
        if (callbackPosition == CheckPosition.before_payment) {
            onStep1CheckListFinished();
        } else if (callbackPosition == CheckPosition.after_payment) {
            onStep3CheckListFinished();
        } else {
            PurchaseLog.loge("[purchase][stepY][%s] purchase status check callback position is illegal.", callbackPosition.toString());
            finishOnError(PaymentTaskResult.taskError("program logic error."));
        }
    }

    @Override
    protected Inventory.InventoryFilter getInventoryFilter() {
        return new Inventory.InventoryFilter() {
            @Override
            public boolean isMatch(PurchaseData purchase) {
                // Only non-null purchases whose item type equals the subs type string pass, so
                // in-app items in the inventory are not checked.
                return purchase != null && PurchaseType.subs.toString().equals(purchase.getItemType());
            }
        };
    }

    protected Activity getPurchaseActivity() {
        return mActivity;
    }

}
