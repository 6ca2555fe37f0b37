/*
 * Checks how IabResult and PaymentTaskResult turn response codes into message text. Store codes
 * and helper codes each map to their own resources, checked at both ends of each range. Codes
 * outside those ranges give UNKNOWN_DESC_DESC_CODE_ERROR. Server HTTP statuses map to the
 * http_status resources.
 */
package jp.dorravel.lib.payment.v3.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.dorravel.lib.payment.R;
import jp.dorravel.lib.payment.v3.IabResult;

@RunWith(RobolectricTestRunner.class)
public class PaymentTaskResultTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private String desc(IabResult result) {
        return result.getResponseDesc(mContext);
    }

    @Test
    public void resultsGiveTheMessagesOfTheirCodes() {
        // Store and helper codes, at both ends of their ranges.
        assertEquals(mContext.getString(R.string.__lib_purchase_billing_status_0_ok), desc(new IabResult(0, "")));
        assertEquals(mContext.getString(R.string.__lib_purchase_billing_status_8_item_not_owned), desc(new IabResult(8, "")));
        assertEquals(mContext.getString(R.string.__lib_purchase_iabhelper_status_1001_remote_exception), desc(new IabResult(-1001, "")));
        assertEquals(mContext.getString(R.string.__lib_purchase_iabhelper_status_1005_user_cancel), desc(new IabResult(-1005, "")));
        assertEquals(mContext.getString(R.string.__lib_purchase_iabhelper_status_1010_invalid_consumption), desc(new IabResult(-1010, "")));
        // 9 lies just past the last store code and -1011 just past the last helper code, so both
        // fall back to the unknown text.
        assertEquals(IabResult.UNKNOWN_DESC_DESC_CODE_ERROR, desc(new IabResult(9, "")));
        assertEquals(IabResult.UNKNOWN_DESC_DESC_CODE_ERROR, desc(new IabResult(-1011, "")));

        // Server answers, other statuses as the unknown one; store codes carried over keep theirs.
        assertEquals(mContext.getString(R.string.__lib_purchase_http_status_403), desc(PaymentTaskResult.serverResult(403)));
        // A status without a resource of its own, such as 302, becomes code HTTP_STATUS_XXX_ERROR
        // with the message "302 UNKNOWN ERROR". From then on the code no longer carries the
        // status; only the message does.
        PaymentTaskResult other = PaymentTaskResult.serverResult(302);
        assertEquals(PaymentTaskResult.HTTP_STATUS_XXX_ERROR + " 302 UNKNOWN ERROR", other.getResponseCode() + " " + other.getMessage());
        assertEquals(mContext.getString(R.string.__lib_purchase_http_status_xxx), desc(other));
        // 200 counts as success.
        assertTrue(PaymentTaskResult.serverResult(200).isSuccess());
        // create keeps the store result's code, so 7 still reads as already owned once it is
        // wrapped.
        assertEquals(mContext.getString(R.string.__lib_purchase_billing_status_7_already_owned),
                desc(PaymentTaskResult.create(new IabResult(7, "owned"))));
        // A task error's result reads as the unknown text, because its code falls outside every
        // mapped range.
        assertEquals(IabResult.UNKNOWN_DESC_DESC_CODE_ERROR, desc(PaymentTaskResult.taskError("broken")));
    }
}
