/*
 * Extends the base purchase activity with two purchase-status URLs carried in the launch Bundle,
 * and with a post client, supplied by a subclass, that performs the status checks.
 * getPurchaseBundle writes both URLs next to the base fields, and inputRequestBundle rejects a
 * bundle that lacks either one. The client is created in onCreate. On destroy, its Volley queue is
 * stopped and every pending request on it is cancelled.
 */
package jp.dorravel.common.app.activity;

import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import jp.dorravel.common.payment.AppPaymentPostClient;
import jp.dorravel.lib.payment.common.BasePurchaseActivity;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusApiTask;

public abstract class AbstractPurchaseActivity extends BasePurchaseActivity{

	/**
	 * Bundle key for the in-app status URL; getPurchaseBundle writes it and inputRequestBundle
	 * reads it back, so both sides depend on this one key.
	 */
	public static String KEY_BUNDLE_PURCHASE_STATUS_INAPP_URL = "inapp_url";
	public static String KEY_BUNDLE_PURCHASE_STATUS_SUBSCRIBE_URL = "subscribe_url";

	private String mPurchaseStatusInAppUrl;
	private String mPurchaseStatusSubscribeUrl;

	/**
	 * Called once from onCreate; the result backs checkPurchaseStatus, and its queue is shut down
	 * in onDestroy.
	 */
	protected abstract AppPaymentPostClient createAppPaymentPostClient();

	private AppPaymentPostClient mPaymentPostClient;

	public static Bundle getPurchaseBundle(final PurchaseType purchaseType, final String productId,
			final String purchaseStatusInAppUrl, final String purchaseStatusSubscribeUrl) {
		// Starts from the base bundle so the base inputRequestBundle still finds the purchase type
		// and product id.
		Bundle bundle = BasePurchaseActivity.getPurchaseBundle(purchaseType, productId);
		bundle.putString(KEY_BUNDLE_PURCHASE_STATUS_INAPP_URL, purchaseStatusInAppUrl);
		bundle.putString(KEY_BUNDLE_PURCHASE_STATUS_SUBSCRIBE_URL, purchaseStatusSubscribeUrl);
		return bundle;
	}

	@Override
	protected boolean inputRequestBundle(Bundle bundle) {
		// Base validation runs first; if it fails, the URLs are never read.
		if (super.inputRequestBundle(bundle) == true) {
			mPurchaseStatusInAppUrl = bundle.getString(KEY_BUNDLE_PURCHASE_STATUS_INAPP_URL);
			// A missing key yields null and rejects the request; an empty string passes.
			if (mPurchaseStatusInAppUrl == null) {
				return false;
			}
			mPurchaseStatusSubscribeUrl = bundle.getString(KEY_BUNDLE_PURCHASE_STATUS_SUBSCRIBE_URL);
			if (mPurchaseStatusSubscribeUrl == null) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// checkPurchaseStatus uses this client, so it relies on onCreate having run.
		mPaymentPostClient = createAppPaymentPostClient();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mPaymentPostClient != null) {
			if (mPaymentPostClient.getQueue() != null) {
				final RequestQueue queue = mPaymentPostClient.getQueue();
				// The queue is stopped before the cancel-all filter, which accepts every request,
				// removes pending work so no response is delivered after destroy.
				queue.stop();
				queue.cancelAll(new RequestQueue.RequestFilter() {
					@Override
					public boolean apply(Request<?> request) {
						return true;
					}
				});
			}
		}
	}

	@Override
	protected Inventory.InventoryFilter getConsumableFilter() {
		return new Inventory.InventoryFilter() {
			@Override
			public boolean isMatch(PurchaseData data) {
				if (data != null && data.getItemType() == PurchaseType.inapp.toString()) {
					String productId = data.getSku();
					// A null SKU, or one with the "unconsumable." prefix, is not matched for
					// consumption; for example, "unconsumable.x" gives false and "coin100" gives
					// true.
					if (productId != null && !productId.startsWith("unconsumable.")) {
						// 消費型
						return true;
					}
				}
				return false;
			}
		};
	}

	protected String getPurchaseStatusInAppUrl() {
		return mPurchaseStatusInAppUrl;
	}

	protected String getPurchaseStatusSubscribeUrl() {
		return mPurchaseStatusSubscribeUrl;
	}

	@Override
	public void checkPurchaseStatus(final PurchaseData data, final PurchaseStatusApiTask.PurchaseStatusCallback statusCallback, final IabListener.OnConsumeFinishedListener listener) {
		// Passes the callback and consume listener unchanged to the client from
		// createAppPaymentPostClient.
		mPaymentPostClient.checkPurchaseStatus(data, statusCallback, listener);
	}
}
