package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;

/**
 * Step 1 consumes leftover consumables, step 2 launches the purchase, step 3 consumes again. Each
 * consume happens only after its status check passes.
 */
public class ConsumeTask extends PurchaseStatusApiTask {

	/**
	 * Purchases whose sku has this prefix are never consumed. ConsumeLogPostTask uses it too.
	 */
	static public final String PREFIX_UNCONSUMABLE_ITEM = "unconsumable.";

	private Activity mActivity;

	/**
	 * Constructor.
	 * @param activity Activity to launch billing window dialog.
	 * @param base64PublicKey GooglePlay application billing public key.
	 */
	public ConsumeTask(Activity activity, String base64PublicKey) {
		super(activity, base64PublicKey);
		mActivity = activity;
	}

	/**
	 * Check task parameters together with payment parameters.
	 */
	@Override
	protected boolean checkTaskParameter() {
		// Subclasses override checkPaymentParameter to relax the payment checks while keeping the
		// base checks.
		return super.checkTaskParameter() && checkPaymentParameter();
	}

	/**
	 * Check payment parameters
	 * @return
	 */
	protected boolean checkPaymentParameter(){
		if(getType() != PurchaseType.inapp){
			PurchaseLog.logd("[consume_task] The purchase type must be inapp.");
			return false;
		}
		// An empty sku passes; only null is rejected.
		if(getSku() == null){
			PurchaseLog.logd("[consume_task] sku must not be null.");
			return false;
		}
		if(getPurchaseActivity() == null){
			// Only logged; the check still passes.
			PurchaseLog.logd("[consume_task] activity must not be null.");
		}
		return true;
	}

	/**
	 * Task starting action.
	 */
	@Override
	protected void onStartStepAction(){
		step1CheckList();
	}

	/**
	 * STEP 1 check consume, unconsumed list and restore failed status list
	 */
	public void step1CheckList(){
		logStepMessage("[step1] check list start");
		stepXCheckList(CheckPosition.before_payment);
	}

	/**
	 * Callback method on step 1 check list finished.
	 */
	protected void onStep1CheckListFinished(){
		logStepMessage("[step1] check list end");
		// Runs only after every leftover consumable passed its check and was consumed, since any
		// failure ends the task first.
		step2StartPayment(getType(), getSku(), getDeveloperPayload());
	}

	/**
	 * STEP 2 Payment processing. Spawn billing window and purchase flow.
	 * @param type
	 * @param sku
	 * @param developerPayload
	 */
	protected void step2StartPayment(final PurchaseType type, final String sku, final String developerPayload){
		logStepMessage("[step2] payment start : type:%s sku:%s develperPayload:%s", type.toString(), sku, developerPayload);
			getIabHelper().launchPurchaseFlow(getPurchaseActivity(), sku, type.toString(), getRequestCode(), new IabListener.OnIabPurchaseFinishedListener() {
				@Override
				public void onIabPurchaseFinished(IabResult result, PurchaseData info) {
					onStep2StartPaymentFinished(result, info);
				}
			}, developerPayload);
	}

	/**
	 * Callback method on step2 payment finished
	 * @param result
	 */
	public void onStep2StartPaymentFinished(IabResult result, PurchaseData info){
		logStepMessage("[step2] payment end");
		if(result.isSuccess()){
			//next step when payment success
			PurchaseLog.logd("[purchase][step2] payment success");
			step3CheckList();
		}
		else if(result.isAlreadyOwned()){
			//already owned case
			PurchaseLog.logd("[purchase][step2] payment already owned");
			//Only consumable items go on to the next check
			final Inventory.InventoryFilter consumableFilter = getInventoryFilter();
			// A null filter treats any owned item as consumable. A matching owned item is consumed
			// in step 3, and the task then finishes as success.
			if(consumableFilter == null || consumableFilter.isMatch(info)){
				step3CheckList();
			}
			else{
				//An unconsumable item is already owned.
				finishOnError(PaymentTaskResult.create(result));
			}
		}
		else if(result.isCancel()){
			//cancel
			PurchaseLog.logd("[purchase][step2] payment cancel");
			finishOnCancel(PaymentTaskResult.create(result));
		}
		else{
			PurchaseLog.logd("[purchase][step2] payment unknown result");
			finishOnError(PaymentTaskResult.create(result));
		}
	}

	/**
	 * STEP3 finished check consume, unconsumed list and restore failed status list
	 */
	public void step3CheckList(){
		logStepMessage("[step3] check list start");
		stepXCheckList(CheckPosition.after_payment);
	}

	/**
	 * Call back method on step3 check list end
	 */
	protected void onStep3CheckListFinished(){
		logStepMessage("[step3] check list end");
		finishOnSuccess(PaymentTaskResult.success());
	}

	/**
	 * Query inventory for target purchase data list
	 * @param position
	 */
	public void stepXCheckList(final CheckPosition position){
		logStepMessage("[stepX] check list start");
		getIabHelper().queryInventoryAsync(true, null, new IabListener.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				onStepXCheckListFinished(position, result, inventory);
			}
		});
	}

	/**
	 * On failure the task ends here, and stepY is never reached.
	 */
	protected void onStepXCheckListFinished(CheckPosition position, IabResult result, Inventory inventory){
		logStepMessage("[stepX] check list end");
		final List<PurchaseData> consumeList;
		if(result.isFailure()){
			finishOnError(PaymentTaskResult.create(result));
		}
		else{
			// A null inventory counts as nothing to consume and moves straight to the next step.
			if(inventory == null){
				consumeList = null;
			}
			else{
				PurchaseLog.logd("[purchase][stepX] inventory is not null");
				consumeList = inventory.getFilteredPurchases(getInventoryFilter());
			}
			stepYPurchaseStatusCheck(position, consumeList);
		}
	}

	/**
	 * For each item: status check, then consume, then the next item. Any failed check or consume
	 * ends the task, leaving the remaining items untouched.
	 */
	protected void stepYPurchaseStatusCheck(final CheckPosition position, final List<PurchaseData> infoList){
		logStepMessage("[stepY][%s] purchase status check start", position.toString());
		if(infoList == null || infoList.isEmpty()){
			onStepYPurchaseStatusCheckFinished(position);
			return;
		}
		final PurchaseStatusCallback purchaseStatusCallback = new PurchaseStatusCallback() {
			@Override
			public void onResult(final PaymentTaskResult result, final PurchaseData info, final IabListener.OnConsumeFinishedListener consumeFinishedListener) {
				logState(info, result.getResponseCode());
				final String sku = info != null ? info.getSku() : null;
				if(result.isSuccess()){
					PurchaseLog.logd("[purchase][stepY] purchase status check success %s", sku);
					// consumeFinishedListener carries the chain on to the next item.
					getIabHelper().consumeAsync(info, consumeFinishedListener);
				}
				else{
					PurchaseLog.logd("[purchase][stepY] purchase status check false. %s", sku);
					finishOnError(result);
				}
			}
		};
		final IabListener.OnConsumeFinishedListener consumeFinishedListener = new IabListener.OnConsumeFinishedListener() {
			// count is both the number consumed and the index of the next item.
			private int count = 0;
			@Override
			public void onConsumeFinished(PurchaseData purchase, IabResult result) {

				logState(purchase);
				count++;

				final String sku = purchase != null ? purchase.getSku() : null;
				if(result.isSuccess()){
					PurchaseLog.logd("[purchase][stepY] consume success %s", sku);
					if(count >= infoList.size()){
				        onStepYPurchaseStatusCheckFinished(position);
				        return;
					}
					else{
				        checkPurchaseStatus(infoList.get(count), purchaseStatusCallback, this);
					}
				}
				else{
					PurchaseLog.logd("[purchase][stepY] consume failed. %s", sku);
					finishOnError(PaymentTaskResult.create(result));
				}
			}
		};
        checkPurchaseStatus(infoList.get(0), purchaseStatusCallback, consumeFinishedListener);
	}

	/**
	 * Callback method on step y purchase status check finished.
	 */
	protected void onStepYPurchaseStatusCheckFinished(final CheckPosition position){
		logStepMessage("[stepY][%s] purchase status check end", position.toString());
		// position decides whether the flow goes on to payment or to finishing.
		if(position == CheckPosition.before_payment){
			onStep1CheckListFinished();
		}
		else if(position == CheckPosition.after_payment){
			onStep3CheckListFinished();
		}
		else{
			finishOnError(PaymentTaskResult.taskError("program logic error. please check position type."));
		}
	}
    /**
     * Returns PurchaseData predicate object for filter purchase data.
     * @return
     */
    @Override
    protected Inventory.InventoryFilter getInventoryFilter(){
    	return new Inventory.InventoryFilter(){
    		/*
    		 * Returns consumable item only.
    		 * Items whose sku string starts with the prefix "unconsumable." are excluded.
    		 * Only item type "inapp" is accepted.
    		 */
    		@Override
    		public boolean isMatch(PurchaseData purchase) {
    			return purchase != null && PurchaseType.inapp.toString().equals(purchase.getItemType()) && !purchase.getSku().startsWith(PREFIX_UNCONSUMABLE_ITEM);
    		}
    	};
    }

    /**
     * Returns task supposed purchase activity
     * @return
     */
    protected Activity getPurchaseActivity(){
    	return mActivity;
    }
}
