/*
 * Stand-in for the Play Store app's billing service (the one bound with the action
 * "com.android.vending.billing.InAppBillingService.BIND" in package "com.android.vending").
 * It answers unpaid: billing supported, no SKU details, nothing owned, and a buy flow that ends
 * without payment (StoreBuyActivity). Only a test's own call may add a SKU or an owned purchase.
 */
package stubs.store;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StoreBillingService extends Service {

	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String STORE_PACKAGE = "com.android.vending";

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	/** SKU details JSON by type, then by SKU. */
	private static final Map<String, Map<String, String>> sSkus = new LinkedHashMap<String, Map<String, String>>();
	/** Owned purchases in the order they were added. */
	private static final List<String[]> sOwned = new ArrayList<String[]>();

	/**
	 * For a test's own call: makes the store list a SKU with a price.
	 */
	public static synchronized void addSku(String sku, String type, String price, long priceAmountMicros,
										   String priceCurrencyCode, String title, String description) {
		try {
			JSONObject json = new JSONObject().put("productId", sku).put("type", type).put("price", price)
					.put("price_amount_micros", priceAmountMicros).put("price_currency_code", priceCurrencyCode)
					.put("title", title).put("description", description);
			if (!sSkus.containsKey(type)) {
				sSkus.put(type, new LinkedHashMap<String, String>());
			}
			sSkus.get(type).put(sku, json.toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * For a test's own call: makes the store report a purchase as owned. The purchase JSON's
	 * "purchaseToken" is the token consumePurchase takes.
	 */
	public static synchronized void addOwnedPurchase(String type, String sku, String purchaseJson, String signature) {
		try {
			String token = new JSONObject(purchaseJson).optString("purchaseToken", null);
			sOwned.add(new String[]{type, sku, purchaseJson, signature, token});
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static synchronized void reset() {
		sSkus.clear();
		sOwned.clear();
	}

	private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			boolean supported = apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
			return supported ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			List<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
			synchronized (StoreBillingService.class) {
				Map<String, String> known = sSkus.get(type);
				if (skus != null && known != null) {
					for (String sku : skus) {
						if (known.containsKey(sku)) {
							details.add(known.get(sku));
						}
					}
				}
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", details);
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle result = new Bundle();
			if (findOwned(type, sku, null) != null) {
				result.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
				return result;
			}
			// developerPayload is dropped here. The Play Store returns it in the data of the
			// purchase it makes, but no purchase is ever made here.
			Intent buy = new Intent(StoreBillingService.this, StoreBuyActivity.class).putExtra("sku", sku);
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(StoreBillingService.this, 0, buy,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// continuationToken is ignored: every owned purchase of the type comes back in one
			// answer with no INAPP_CONTINUATION_TOKEN, whereas the Play Store may split a long
			// list into pages.
			ArrayList<String> skus = new ArrayList<String>();
			ArrayList<String> data = new ArrayList<String>();
			ArrayList<String> signatures = new ArrayList<String>();
			synchronized (StoreBillingService.class) {
				for (String[] owned : sOwned) {
					if (owned[0].equals(type)) {
						skus.add(owned[1]);
						data.add(owned[2]);
						signatures.add(owned[3]);
					}
				}
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			synchronized (StoreBillingService.class) {
				String[] owned = findOwned(null, null, purchaseToken);
				return owned != null && sOwned.remove(owned) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	};

	/**
	 * Finds an owned purchase by type and SKU, or by token when a token is given.
	 */
	private static synchronized String[] findOwned(String type, String sku, String token) {
		for (String[] owned : sOwned) {
			boolean match = token != null ? token.equals(owned[4]) : owned[0].equals(type) && owned[1].equals(sku);
			if (match) {
				return owned;
			}
		}
		return null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
}
