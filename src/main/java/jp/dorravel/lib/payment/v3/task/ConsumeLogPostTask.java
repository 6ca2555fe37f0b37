/*
 * Goes back over purchases stored in the local payment-state records that have not yet passed the
 * purchase status API and checks each one's status without consuming it. The records are read and
 * filtered to consumable inapp items on a background thread. The status checks then run one at a
 * time, each starting only after the previous result arrives. Failures are collected, and the task
 * ends in success if none failed; otherwise it reports the first failure.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;

import org.json.JSONException;

public class ConsumeLogPostTask extends PurchaseStatusApiTask {

	/**
	 * Constructor
	 * @param context Context.
	 * @param base64PublicKey GooglePlay application billing public key.
	 */
	public ConsumeLogPostTask(Context context, String base64PublicKey) {
		super(context, base64PublicKey);
	}

	/**
	 * Start task
	 */
	public void start(){
		// The empty sku is passed because no purchase flow is started by this task.
		super.start(PurchaseType.inapp, "");
	}

	@Override
	protected void onStartStepAction(){
		step1CollectPurchaseData();
	}

	protected void step1CollectPurchaseData(){
		// The database read runs in doInBackground; onPostExecute hands the list to step2 on the
		// main thread.
		new AsyncTask<Void, Void, List<PurchaseData>>() {

			@Override
			protected List<PurchaseData> doInBackground(Void... params) {
				return restorePurchaseDataFromLog();
			}

			@Override
			protected void onPostExecute(List<PurchaseData> result) {
				step2PurchaseStatusCheck(result);
			}

		}.execute();
	}

	public void step2PurchaseStatusCheck(final List<PurchaseData> infoList){
		logStepMessage("[stepY] purchase status check start");
		// With nothing to check, the task finishes with an empty error list, which counts as
		// success.
		if(infoList == null || infoList.isEmpty()){
			onStep2PurchaseStatusCheckFinished(new ArrayList<IabResult>());
			return;
		}
		// Only logs the state and forwards the result straight to the listener; no consume call is
		// made here, unlike ConsumeTask.
		final PurchaseStatusCallback purchaseStatusCallback = new PurchaseStatusCallback() {
			@Override
			public void onResult(final PaymentTaskResult result, final PurchaseData info, final IabListener.OnConsumeFinishedListener consumeFinishedListener) {
				logState(info, result.getResponseCode());
				PurchaseLog.logd("[purchase][step2] purchase status check success %b", result.isSuccess());
				consumeFinishedListener.onConsumeFinished(info, result);
			}
		};
		final IabListener.OnConsumeFinishedListener consumeFinishedListener = new IabListener.OnConsumeFinishedListener() {
			// Index of the next item to check. Each result raises it by one; when it reaches the
			// list size the chain ends. For three items the order is: check 0, count 1, check 1,
			// count 2, check 2, count 3, finish.
			private int count = 0;
			// Failures are kept in arrival order; only the first becomes the task result, but all
			// are logged.
			private List<IabResult> errorResultList = new LinkedList<IabResult>();
			@Override
			public void onConsumeFinished(PurchaseData purchase, IabResult result) {
				if(result.isFailure()){
					errorResultList.add(result);
				}
				count++;
				final String sku = purchase != null ? purchase.getSku() : null;
				PurchaseLog.logd("[purchase][step2] skip consume success %s", sku);
				if(count >= infoList.size()){
			        onStep2PurchaseStatusCheckFinished(errorResultList);
			        return;
				}
				else{
			        // Passes itself as the listener, so the same count and error list carry
			        // through the whole chain.
			        checkPurchaseStatus(infoList.get(count), purchaseStatusCallback, this);
				}
			}
		};
        checkPurchaseStatus(infoList.get(0), purchaseStatusCallback, consumeFinishedListener);
	}

	public void onStep2PurchaseStatusCheckFinished(final List<IabResult> errorResultList) {
		logStepMessage("[stepY] purchase status check end");
		if(errorResultList == null || errorResultList.isEmpty()){
			finishOnSuccess(PaymentTaskResult.success());
		}
		else{
			for(IabResult iabResult : errorResultList){
				PurchaseLog.loge("[error] result: %s", iabResult.getMessage());
			}
			// The task result is built from the first failure only.
			finishOnError(PaymentTaskResult.create(errorResultList.get(0)));
		}
	}

    protected List<PurchaseData> restorePurchaseDataFromLog() {
    	final PaymentStateModel paymentStateModel = getPaymentStateModel();
    	// Records marked as not yet passing the purchase status API.
    	final List<PaymentState> list = paymentStateModel.searchPurchaseStatusApiUnPassedResult();
		final List<PurchaseData> result = new ArrayList<PurchaseData>(list.size());
		final Inventory.InventoryFilter filter = getInventoryFilter();
		try {
			for(PaymentState state : list){
				// A JSONException from any record ends the loop. Records after it are skipped,
				// while those already added are still returned.
				PurchaseData pd = state.forceToConvertPurchaseData();
				if(filter.isMatch(pd)){
					result.add(pd);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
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
    		public boolean isMatch(PurchaseData info) {
    			// A null purchase is rejected. Otherwise the item must have type inapp and a sku
    			// not starting with "unconsumable.", so "unconsumable.x" is excluded.
    			return info != null ? PurchaseType.inapp.toString().equals(info.getItemType()) && !info.getSku().startsWith(ConsumeTask.PREFIX_UNCONSUMABLE_ITEM) : false;
    		}
    	};
    }
}
