/*
 * Helpers shared by the payment tests. json builds a purchase record for an order and SKU.
 * postedOnce recovers the purchase data the app sent to the stub server. owned asks the stub
 * billing service which purchases it still holds. state finds the stored PaymentState row for an
 * order. Each helper reads shared state (the stub server's request log, the store stub's owned
 * list, the app's payment database), so call it only after the code under test has finished.
 */
package jp.dorravel.lib.payment;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;

import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.lib.payment.v3.Security;
import jp.dorravel.novel.jks.AppHost;
import stubs.store.StoreBillingService;

/** Test data and look-ups for the purchase tests. */
public final class Purchases {

    /**
     * The order id also forms the purchase token, so json("GPA.x", sku) carries "token-GPA.x".
     * Tests compare whole strings built here with what the app posts or stores, so any change here
     * changes every expectation.
     */
    public static String json(String order, String sku) {
        return "{\"orderId\":\"" + order + "\",\"packageName\":\"jp.dorravel.novel.jks\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1500000000000,\"purchaseState\":0,\"purchaseToken\":\"token-" + order + "\"}";
    }

    /** The purchase data posted to the server stand-in's path, decrypted, if it was posted just once. */
    public static String postedOnce(String path) throws Exception {
        // Gives null when the path was posted zero times or more than once. An assertEquals
        // against expected data therefore also fails on a missing or a duplicate post.
        if (Collections.frequency(AppHost.server().getRequests(), "POST " + path) != 1) {
            return null;
        }
        String body = AppHost.server().getLastRequest(path).body;
        // Takes the purchase_data form field out of the body and URL-decodes it. If the body has
        // no such field, the regex does not match and the whole body is decoded instead.
        String encrypted = URLDecoder.decode(body.replaceAll(".*purchase_data=([^&]*).*", "$1"), "UTF-8");
        return Security.getDecryptData(RuntimeEnvironment.getApplication(), Security.DEFAULT_ENCRYPT_IVPARAMTER, encrypted);
    }

    public static List<String> owned(String type) throws Exception {
        // Binds a fresh StoreBillingService and asks it, through the billing interface at API
        // version 3 with no continuation token, for this package's purchases of the given type
        // ("inapp" or "subs").
        IInAppBillingService store = IInAppBillingService.Stub.asInterface(Robolectric.setupService(StoreBillingService.class).onBind(null));
        return store.getPurchases(3, "jp.dorravel.novel.jks", type, null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }

    public static PaymentState state(String order) {
        // Scans every stored row in turn. It gives null when no row carries the order id.
        for (PaymentState state : new PaymentStateModel(RuntimeEnvironment.getApplication()).all()) {
            if (order.equals(state.getOrderId())) {
                return state;
            }
        }
        return null;
    }
}
