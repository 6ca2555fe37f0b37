/*
 * Runs one purchase: it reads a sku and a purchase type from the bundle in the launch intent,
 * builds a payment task for that type, starts it, and finishes with a result intent. onCreate
 * calls checkIntent, which stores the bundle, sku and type through inputRequestBundle. After that,
 * preparePurchase creates the task, registers this activity as the task's status check and
 * listener, and starts the task. Each task callback ends in one of the finishOn methods, which set
 * RESULT_OK, RESULT_CANCELED or RESULT_FAILED. The billing screen's result comes back through
 * onActivityResult to the task's IabHelper, and onDestroy disposes the task.
 */
package jp.dorravel.lib.payment.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import jp.dorravel.lib.payment.R;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.task.ConsumeTask;
import jp.dorravel.lib.payment.v3.task.PaymentTask;
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusApiTask;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusCheckInterface;
import jp.dorravel.lib.payment.v3.task.SubscriptionTask;

public abstract class BasePurchaseActivity extends Activity implements PurchaseStatusCheckInterface {

	/**
	 * RESULT_FIRST_USER is the first result code an app may define, so this value differs from
	 * RESULT_OK and RESULT_CANCELED.
	 */
	public static final int RESULT_FAILED = RESULT_FIRST_USER + 0;

	/**
	 * Both launch intents and result intents use this key for the bundle extra.
	 */
	public static final String KEY_BUNDLE = "bundle";
	public static final String KEY_BUNDLE_PURCHASE_SKU = "sku";
	public static final String KEY_BUNDLE_PURCHASE_TYPE = "type";
	public static final String KEY_BUNDLE_RESULT_ERROR_MESSAGE = "error";

	public static final int REQUEST_CODE = 1;

	private String mSku;
	private PurchaseType mType;
	private String mDeveloperPayload;
	private PurchaseStatusApiTask mTask;
	/**
	 * This is the request bundle as received, and the result intents reuse it, so a caller gets
	 * back its own sku and type.
	 */
	private Bundle mBundle;

	/**
	 * checkIntent reads the bundle from KEY_BUNDLE, so pass a bundle built by getPurchaseBundle,
	 * for example getPurchaseBundle(PurchaseType.inapp, "coins100").
	 */
	public static Intent getPurchaseIntent(Context context, Class<? extends BasePurchaseActivity> cls,
			Bundle bundle) {
		Intent it = new Intent(context, cls);
		it.putExtra(KEY_BUNDLE, bundle);
		return it;
	}

	public static Bundle getPurchaseBundle(PurchaseType type, String sku) {
		Bundle bundle = new Bundle();
		// checkIntent reads the type back with PurchaseType.valueOf, so the stored string must be
		// one that valueOf accepts.
		bundle.putString(KEY_BUNDLE_PURCHASE_TYPE, type.toString());
		bundle.putString(KEY_BUNDLE_PURCHASE_SKU, sku);
		return bundle;
	}

	/**
	 * The intent carries the stored request bundle, which tells the caller which sku succeeded.
	 */
	public Intent getResultOKIntent(String errorMessage) {
		Intent intent = new Intent();
		Bundle bundle = getBundle();
		intent.putExtra(KEY_BUNDLE, bundle);
		return intent;
	}

	/**
	 * Writes the message into the stored request bundle itself, so the caller gets back its own
	 * sku and type keys plus the error. Without a stored bundle (a failed check) it is a new one.
	 */
	public Intent getResultErrorIntent(String errorMessage) {
		Intent intent = new Intent();
		Bundle bundle = getBundle();
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putString(KEY_BUNDLE_RESULT_ERROR_MESSAGE, errorMessage);
		intent.putExtra(KEY_BUNDLE, bundle);
		return intent;
	}

	/**
	 * This version always returns true, and checkIntent passes the value through, so an override
	 * that returns false makes onCreate finish with RESULT_FAILED.
	 */
	protected boolean inputRequestBundle(Bundle bundle) {

		String sku = bundle.getString(KEY_BUNDLE_PURCHASE_SKU);
		PurchaseType type = PurchaseType.valueOf(bundle.getString(KEY_BUNDLE_PURCHASE_TYPE));

		setBundle(bundle);
		setSku(sku);
		setType(type);

		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The check has to come first because preparePurchase reads the type and sku that
		// inputRequestBundle stores.
		if (!checkIntent(getIntent())) {
			PurchaseLog.logd("[purchase] intent is illegal.");
			finishOnError("[purchase] checkIntent false");
		} else {
			initUi();
			preparePurchase();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releasePurchase();
	}

	protected void initUi() {
		setContentView(R.layout.activity_base_purchase);
		// Here the wait dialog methods only log, and each finishOn method hides the dialog again
		// before it finishes.
		showWaitDialog();
		initUiHolo();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void initUiHolo() {
		// Touches outside the window will not close the activity while a purchase is running.
		setFinishOnTouchOutside(false);
	}

	/**
	 * Returns false when the intent is null, the bundle is missing, or the sku is null or empty,
	 * and onCreate then finishes with RESULT_FAILED.
	 */
	protected boolean checkIntent(Intent intent) {
		boolean result = false;
		if (intent == null) {
			PurchaseLog.loge("[purchase] intent is invalid");
		} else {
			Bundle bundle = intent.getBundleExtra(KEY_BUNDLE);
			if (bundle == null) {
				PurchaseLog.loge("[purchase] bundle is none");
			} else {
				String sku = bundle.getString(KEY_BUNDLE_PURCHASE_SKU);
				if (sku == null || sku.length() <= 0) {
					PurchaseLog.loge("[purchase] sku is invalid");
				} else {
					// The type is parsed here only for the log line, and inputRequestBundle parses
					// it again.
					PurchaseType type = PurchaseType.valueOf(bundle.getString(KEY_BUNDLE_PURCHASE_TYPE));
					PurchaseLog.logd("[purchase] sku:%s type:%s", sku, type.toString());
					result = inputRequestBundle(bundle);
				}
			}
		}
		return result;
	}

	/**
	 * Both the status interface and the listener are set before start, so that every callback can
	 * reach this activity and end it.
	 */
	private void preparePurchase() {
		mTask = createPaymentTask(getType());
		mTask.setPurchaseStatusCheckInterface(this);
		mTask.setOnPurchaseFinishedListener(new PaymentTask.OnPurchaseFinishListener() {
			@Override
			public void onSuccess(PaymentTaskResult result) {
				finishOnSuccess();
			}

			@Override
			public void onCancel(PaymentTaskResult result) {
				finishOnCancel(result.getResponseDesc(BasePurchaseActivity.this));
			}

			@Override
			public void onError(PaymentTaskResult result) {
				finishOnError(result.getResponseDesc(BasePurchaseActivity.this));
			}
		});
		mTask.start(getType(), getSku());
	}

	private void releasePurchase() {
		// onDestroy also runs after a failed checkIntent, when no task was ever created, and
		// setting the field to null stops a second dispose.
		if (mTask != null) {
			mTask.dispose();
			mTask = null;
		}
	}

	protected void finishOnError(String errorMessage) {
		PurchaseLog.logd("[purchase] finishOnError");
		hideWaitDialog();
		setResult(RESULT_FAILED, getResultErrorIntent(errorMessage));
		finish();
	}

	protected void finishOnCancel(final String errorMessage) {
		PurchaseLog.logd("[purchase] finishOnCancel");
		hideWaitDialog();
		setResult(RESULT_CANCELED, getResultErrorIntent(errorMessage));
		finish();
	}

	protected void finishOnSuccess() {
		PurchaseLog.logd("[purchase] finishOnSuccess");
		hideWaitDialog();
		setResult(RESULT_OK, getResultOKIntent(""));
		finish();
	}

	protected void showWaitDialog() {
		PurchaseLog.logd("[purchase] showWaitDialog");
	}

	protected void hideWaitDialog() {
		PurchaseLog.logd("[purchase] hideWaitDialog");
	}

	/**
	 * Handles back key pad events.
	 * 
	 * Prevent window closing when Back pad was pressed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the purchase cannot be dismissed from the
		// keypad, while every other key goes to the default handling.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PurchaseLog.logd("onKeyDown back pressed");
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		PurchaseLog.logd("onBackPressed");
		/*
		 * prevent close window.
		 */
		return;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		PurchaseLog.logd("[purchase] onActivityResult");
		// The activity handles the result itself only when a task and its IabHelper both exist and
		// the helper accepts the result; otherwise super gets it.
		if (!(mTask != null && mTask.getIabHelper() != null && mTask.getIabHelper().handleActivityResult(
				requestCode, resultCode, data))) {
			PurchaseLog.logd("[purchase] onActivityResult : purchase NOT handled");
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			PurchaseLog.logd("[purchase] onActivityResult : purchase handled");
		}
	}

	protected void setSku(String sku) {
		mSku = sku;
	}

	protected String getSku() {
		return mSku;
	}

	protected void setType(PurchaseType type) {
		mType = type;
	}

	protected PurchaseType getType() {
		return mType;
	}

	protected void setDeveloperPayload(String payload) {
		mDeveloperPayload = payload;
	}

	protected String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	protected void setBundle(Bundle bundle) {
		mBundle = bundle;
	}

	protected Bundle getBundle() {
		return mBundle;
	}

	/**
	 * An inapp type gets a ConsumeTask whose inventory filter is getConsumableFilter, and any
	 * other type gets a SubscriptionTask, both built with the subclass's public key.
	 */
	protected PurchaseStatusApiTask createPaymentTask(PurchaseType type) {
		String key = getBase64PublicKey();
		PurchaseStatusApiTask task = null;

		if (getType() == PurchaseType.inapp) {
			PurchaseLog.logd("[purchase] new ConsumeTask");
			task = new ConsumeTask(this, key) {
				@Override
				protected Inventory.InventoryFilter getInventoryFilter() {
					return getConsumableFilter();
				}
			};
		} else {
			PurchaseLog.logd("[purchase] new SubscriptionTask");
			task = new SubscriptionTask(this, key);
		}

		return task;
	}

	/**
	 * Matches only inapp purchases whose sku is not null and does not start with "unconsumable.",
	 * so "coins100" matches and "unconsumable.premium" does not.
	 */
	protected Inventory.InventoryFilter getConsumableFilter() {
		Inventory.InventoryFilter filter = new Inventory.InventoryFilter() {
			@Override
			public boolean isMatch(PurchaseData p) {
				boolean result = false;
				if (p != null && p.getItemType() == PurchaseType.inapp.toString()) {
					final String sku = p.getSku();
					if (sku != null && !sku.startsWith("unconsumable.")) {
						result = true;
					}
				}
				return result;
			}
		};
		return filter;
	}

	/**
	 * Subclasses supply the key that createPaymentTask passes to every task it builds.
	 */
	protected abstract String getBase64PublicKey();

}
