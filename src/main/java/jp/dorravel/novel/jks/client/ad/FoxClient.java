/*
 * Bridges app events and in-app purchases to the ad SDK's conversion, LTV and analytics calls. It
 * must be built with an Activity, and init layers an LtvManager on the AdManager. Purchases go in
 * two steps: savePurchaseData stores the purchase json from a billing result Intent with a
 * not-sent flag in the private "pref" preferences, and sendPurchaseData later reads it, looks up
 * the SKU's title and price, sends an analytics event plus any subscription LTV event, and only
 * then marks it sent. The same preferences hold the once-only flag for the first-day scenario
 * event.
 */
package jp.dorravel.novel.jks.client.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.dorravel.framework.maidengine.util.FormatCheck;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;
import jp.dorravel.lib.payment.v3.SkuInfo;
import jp.dorravel.lib.payment.v3.task.SkuListTask;
import jp.dorravel.novel.jks.payment.PaymentSettings;

import org.json.JSONObject;

public class FoxClient {

	/** Intentからdecodeしたjson文字列を、Preferenceに格納するときに使用 */
	public static final String KEY_PREF_INAPP_PURCHASE_DATA = "__foxclient__.inapp_purchase_data";
	/** 購入データをFoxSDKに送信したかのフラグをPreferenceに格納するときに使用 */
	public static final String KEY_PREF_INAPP_PURCHASE_DATA_SENDED = "__foxclient__.inapp_purchase_data.sended";

	private static final String PREFERENCE_NAME = "pref";

	private static final String CONVERSION_VALUE = "default";

	/** 初日シナリオ終了イベントを送信済みかを保持するSharedPreferenceのキー */
	private static final String KEY_FIRST_DAY_SCENARIO_CHECKED = "end_first_day_scenario";

	/** json内のキー */
	private static final String KEY_INTENT_ORDER_ID = "orderId";
	private static final String KEY_INTENT_PRODUCT_ID = "productId";
	private static final String KEY_INTENT_PURCHASE_STATE = "purchaseState";

	/** 購入Intentの中のinapp purchase dataキー */
	private static final String KEY_INTENT_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	/** 購入成功を表すpurchaseStateの値 */
	private static final Integer VALUE_INTENT_PURCHASE_STATE_SUCCESS = 0;

	/** Activityである必要がある */
	private Context mContext;

	private AdManager mAdManager;
	private LtvManager mLtvManager;

	/**
	 * mContext is assigned before the check because isActivityContext reads the field.
	 */
	public FoxClient(Context context) {
		this.mContext = context;
		if (!isActivityContext(context)) {
			throw new RuntimeException("FoxClient needs activity instance.");
		}
		init();
	}

	public void init() {
		mAdManager = new AdManager(mContext);
		mLtvManager = new LtvManager(mAdManager);
	}

	protected boolean isActivityContext(Context context) {
		return mContext instanceof Activity;
	}

	/** アクティビティの onResumeから呼び出すようにする */
	public void handleOnResume() {
		AnalyticsManager.sendStartSession(mContext);
	}

	/** コンバージョンを送信する */
	public void sendConversion() {
		mAdManager.sendConversion(CONVERSION_VALUE);
	}

	/** イベント名の文字列からLTV成果を送信する。初日シナリオ終了は初回のみ送信する */
	public void notifyEvent(String eventTypeString) {
		// Enum.valueOf needs the exact constant name, so an unknown name throws
		// IllegalArgumentException and null throws NullPointerException before anything is sent.
		FoxEventType eventType = FoxEventType.valueOf(eventTypeString);

		AppLog.logd(AppLogChannel.DEBUG, "[executeFoxMethod test String :: " + eventTypeString + "]");

		if (FoxEventType.end_first_day_scenario.equals(eventType)) {

			// isFirstTimeTicketUsed sets its flag as it returns true, so this event goes out only
			// once for this preference store.
			if (isFirstTimeTicketUsed()) {
				AppLog.logd(AppLogChannel.DEBUG, "[fox] send end_first_day_scenario");
				sendLtvConversion(eventType);
			}
		} else {
			sendLtvConversion(eventType);
		}
	}

	protected void sendLtvConversion(FoxEventType type) {
		mLtvManager.sendLtvConversion(type.getEventValue());
	}

	/** 初回呼び出し時のみtrueを返し、呼び出し済みとして記録する */
	public boolean isFirstTimeTicketUsed() {
		SharedPreferences pref = pref(mContext);
		boolean isChecked = pref.getBoolean(KEY_FIRST_DAY_SCENARIO_CHECKED, false);
		// The flag is written before returning true, so every later call returns false.
		if (!isChecked) {
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean(KEY_FIRST_DAY_SCENARIO_CHECKED, true);
			edit.commit();
			return true;
		} else {
			return false;
		}
	}

	/** Intentから購入データのjsonを取り出し、未送信として保存する */
	public boolean savePurchaseData(Intent data) {
		// A missing Intent, missing extra or non-json value returns false and keeps earlier saved
		// data; valid json replaces earlier data and resets the sent flag.
		if (data != null) {

			String jsonString = data.getStringExtra(KEY_INTENT_INAPP_PURCHASE_DATA);
			if (jsonString != null) {
				if (FormatCheck.isJson(jsonString)) {
					pref(mContext).edit().putString(KEY_PREF_INAPP_PURCHASE_DATA, jsonString)
							.putBoolean(KEY_PREF_INAPP_PURCHASE_DATA_SENDED, false).commit();
					return true;
				}
			}

		}
		return false;
	}

	/** 保存された未送信の購入データを送信する */
	public boolean sendPurchaseData() {
		AppLog.logd(AppLogChannel.DEBUG, "[fox] sendPurchaseData");

		SharedPreferences pref = pref(mContext);

		String json = pref.getString(KEY_PREF_INAPP_PURCHASE_DATA, null);
		// The sent flag defaults to true, so when nothing was ever saved the method returns false
		// without reading the json.
		Boolean isSended = pref.getBoolean(KEY_PREF_INAPP_PURCHASE_DATA_SENDED, true);

		if (isSended) {
			return false;
		}

		if (json != null) {

			if (FormatCheck.isJson(json)) {
				try {
					JSONObject jsonObject = new JSONObject(json);

					// getInt and getString throw JSONException on a missing key, which the catch
					// turns into false with the data still unsent.
					Integer purchaseState = jsonObject.getInt(KEY_INTENT_PURCHASE_STATE);
					String sku = jsonObject.getString(KEY_INTENT_PRODUCT_ID);
					String orderId = jsonObject.getString(KEY_INTENT_ORDER_ID);

					String eventName = "アイテム購入";
					if (sku == null) {
						AppLog.logd(AppLogChannel.DEBUG, "[fox] sku is null");
						return false;
					}
					
					
					// Only purchaseState 0 counts as success; other states fall through to false
					// and leave the data unsent, so a later call reads it again.
					if (purchaseState != null && purchaseState == VALUE_INTENT_PURCHASE_STATE_SUCCESS) {
					
						// A failed SKU lookup returns false and keeps the data unsent, so the send
						// can be tried again later.
						SkuInfo skuInfo = getSkuInfo(sku);
						if (skuInfo == null) {
							AppLog.logd(AppLogChannel.DEBUG, "[fox] sku info is null");
							return false;
						}
						String itemName = skuInfo.getTitle();
						String priceString = skuInfo.getPrice();
						float price = parsePrice(priceString);

						int quantity = 1;

						sendEvent(mContext, eventName, orderId, sku, itemName, price, quantity);
						sendSubscriptionLtvEvent(sku);
						// Marked sent only after both sends succeed; an exception from either is
						// caught and leaves the data unsent.
						pref.edit().putBoolean(KEY_PREF_INAPP_PURCHASE_DATA_SENDED, true).commit();
						return true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	protected void sendEvent(Context context, String eventName, String orderId, String sku, String itemName, float price,
			int quantity) {
		AppLog.logd(AppLogChannel.DEBUG, "[fox] sendEvent %s %s %s %s %f %d", eventName, orderId, sku, itemName, price, quantity);

		AnalyticsManager.sendEvent(context, eventName, orderId, sku, itemName, price, quantity);
	}

	/** 引数のskuが定期課金用だったら,ltvイベントを送信する。 */
	protected boolean sendSubscriptionLtvEvent(String sku) {
		// Only the three subscription SKUs map to an event type; any other SKU sends nothing and
		// returns false.
		FoxEventType foxEventType = FoxEventType.getFoxEventTypeFromSubscriptionSku(sku);
		if (foxEventType != null) {
			sendLtvConversion(foxEventType);
			return true;
		}
		return false;
	}

	protected SkuInfo getSkuInfo(String sku) {
		// Each lookup builds a new SkuListTask with the app's billing public key.
		SkuListTask skuListTask = new SkuListTask(mContext, PaymentSettings.getBase64PublicKey(mContext));
		return skuListTask.getSkuInfo(sku);
	}

	public static SharedPreferences pref(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/** @param priceString
	 * @return 解析できない場合は、0f */
	public static float parsePrice(String priceString) {
		float price = 0f;
		if (priceString != null) {
			try {
				// Keeps only digits, '.', '+' and '-', so "$1,200.50" becomes "1200.50" and parses
				// to 1200.5; a string with no digits left makes Float.valueOf throw, which is
				// caught and gives 0f.
				priceString = priceString.replaceAll("[^.\\+\\-\\d]", "");
				price = Float.valueOf(priceString);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return price;
	}
}
