/*
 * Stand-in for the Play Store's purchase screen that getBuyIntent's BUY_INTENT opens. No payment
 * can be made here: it ends at once as the user's cancel does (RESULT_CANCELED, RESPONSE_CODE 1).
 */
package stubs.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import jp.dorravel.framework.maidengine.util.log.AppLog;

public class StoreBuyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.d(this, "[store] buy canceled %s", getIntent().getStringExtra("sku"));
		setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", StoreBillingService.RESULT_USER_CANCELED));
		finish();
	}
}
