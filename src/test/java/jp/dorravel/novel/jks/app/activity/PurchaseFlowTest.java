/*
 * Drives the page's payment calls from end to end. A request to one of the web view client's
 * /native/ paths makes MainActivity start PurchaseActivity for a result. The test builds that
 * activity from the captured intent and runs its billing task until the task asks for the store's
 * buy screen. It then either plays the store's answer or injects a verified inventory by
 * reflection. Results return to MainActivity through receiveResult and a pause/resume. The test
 * checks the dialog shown, what the stub server received, what the store stub still owns, the
 * stored payment rows and the step logs.
 */
package jp.dorravel.novel.jks.app.activity;

import static jp.dorravel.lib.payment.Purchases.json;
import static jp.dorravel.lib.payment.Purchases.owned;
import static jp.dorravel.lib.payment.Purchases.postedOnce;
import static jp.dorravel.lib.payment.Purchases.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Scanner;

import jp.appAdForce.android.AnalyticsManager;
import jp.dorravel.common.webkit.JsObject;
import jp.dorravel.common.webkit.JsView;
import jp.dorravel.lib.payment.common.BasePurchaseActivity;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.entity.PaymentStepLog;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.lib.payment.common.db.model.PaymentStepLogModel;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusApiTask.CheckPosition;
import jp.dorravel.novel.jks.AppHost;
import jp.dorravel.novel.jks.R;
import stubs.server.GameServer;
import stubs.store.StoreBillingService;
import stubs.store.StoreBuyActivity;

/**
 * The page's payment paths through MainActivity, PurchaseActivity, the billing tasks and the store
 * and server stand-ins. No store signature can pass the check here (no working key): paid
 * purchases are handed in where the verified inventory reaches the task.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {

    /**
     * A consumable in-app SKU. SUBS is a subscription SKU, which goes to the subscribe URL
     * instead.
     */
    private static final String SKU = "jp.dorravel.novel.jks.item.credit.6";
    private static final String SUBS = "jp.dorravel.novel.jks.item.subscription.gold";
    /**
     * Used wherever a signature string is needed. No test relies on it verifying.
     */
    private static final String SIGNATURE = "c2lnbmF0dXJl";

    private GameServer mServer;
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    private JsView mJsView;
    /**
     * The intent MainActivity started PurchaseActivity with, kept so the result can be routed back
     * to the same request.
     */
    private Intent mStarted;

    @Before
    public void setUp() {
        AppHost.prepare();
        mServer = AppHost.server();
    }

    @After
    public void tearDown() {
        // The ad SDK stand-in keeps the shown banner until the activity pauses.
        if (mController != null) {
            // Runs pause, stop and destroy in lifecycle order. Clearing the controller makes a
            // second call do nothing, so a test may call tearDown itself before relaunching and
            // @After is still harmless.
            mController.pause().stop().destroy();
            mController = null;
        }
    }

    /**
     * Launches with a plain ACTION_MAIN intent and keeps the controller, the activity and its
     * JsView. Every test that touches the page calls this first.
     */
    private void launch() {
        mController = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        mMain = mController.get();
        mJsView = mMain.findViewById(R.id.jsview);
        // The page's payment calls are refused for a while after the page object is made.
        AppHost.settle(JsObject.PAYMENT_WAIT_TIME);
    }

    private String page(String path) {
        // Hands the URL straight to the JsView client's shouldInterceptRequest, as a page request
        // would arrive. The whole answer is read as UTF-8 text: the \A delimiter makes the scanner
        // return everything as one token, and an empty answer gives "".
        try (InputStream in = mJsView.getJsViewClient().shouldInterceptRequest(mJsView, AppHost.SITE + path).getData()) {
            // Runs the main-looper work the request posted, such as starting PurchaseActivity, so
            // it has happened by the time page returns.
            AppHost.idle();
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } catch (Exception e) {
            // Any failure, including a null response from the client, surfaces as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    private String text(int id) {
        return mMain.getString(id);
    }

    /** Calls the page's path and runs the PurchaseActivity MainActivity starts until the store's screen opens. */
    private PurchaseActivity startPurchase(String path) {
        page(path);
        // getNextStartedActivityForResult also removes the entry it returns, so each call sees the
        // next start.
        mStarted = shadowOf(mMain).getNextStartedActivityForResult().intent;
        // Built from the exact intent MainActivity sent, so PurchaseActivity reads the same
        // bundle.
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, mStarted).setup().get();
        // Waits until the task sends the store's buy intent, the point where payment would begin.
        assertTrue(AppHost.waitFor(() -> shadowOf(purchase).getLastIntentSenderRequest() != null));
        return purchase;
    }

    /** Gives the task, after payment, the store's owned purchase as the verified inventory. */
    private void handInVerified(PurchaseActivity purchase, String itemType, String json) throws Exception {
        // The purchase also goes into the store stub. The consume step then has something to
        // remove, and owned reflects it afterwards.
        StoreBillingService.addOwnedPurchase(itemType, new JSONObject(json).getString("productId"), json, SIGNATURE);
        Inventory inventory = new Inventory();
        inventory.addPurchase(new PurchaseData(itemType, json, SIGNATURE));
        // The task lives in BasePurchaseActivity's private mTask field.
        Field field = BasePurchaseActivity.class.getDeclaredField("mTask");
        field.setAccessible(true);
        Object task = field.get(purchase);
        // getDeclaredMethod looks at one class only. For an anonymous task, the method is
        // therefore looked up on its direct superclass.
        Class<?> type = task.getClass().isAnonymousClass() ? task.getClass().getSuperclass() : task.getClass();
        Method method = type.getDeclaredMethod("onStepXCheckListFinished", CheckPosition.class, IabResult.class, Inventory.class);
        method.setAccessible(true);
        // Calls the list step at after_payment with a successful result, code 0, and the prepared
        // inventory, as if the store's query after payment had returned it.
        method.invoke(task, CheckPosition.after_payment, new IabResult(0, "Inventory refresh successful."), inventory);
        // Waits until PurchaseActivity is finishing. The checks that follow rely on posting and
        // consuming being done by then.
        assertTrue(AppHost.waitFor(purchase::isFinishing));
    }

    /** Hands PurchaseActivity's result to MainActivity and resumes it; returns the dialog shown. */
    private AlertDialog resumeWithResult(PurchaseActivity purchase) {
        // Delivers PurchaseActivity's result code and intent to MainActivity for the request it
        // made.
        shadowOf(mMain).receiveResult(mStarted, shadowOf(purchase).getResultCode(), shadowOf(purchase).getResultIntent());
        // Pauses and resumes MainActivity and runs the looper. The latest dialog is then taken as
        // the one shown for this result.
        mController.pause().resume();
        AppHost.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static Bundle resultBundle(Activity activity) {
        // PurchaseActivity's result data keeps its fields in a Bundle under KEY_BUNDLE.
        return shadowOf(activity).getResultIntent().getBundleExtra(BasePurchaseActivity.KEY_BUNDLE);
    }

    @Test
    public void unpaidPurchaseEndsAsTheStoreAnswersWithTheCancelDialog() {
        launch();
        PurchaseActivity purchase = startPurchase("/native/purchase?product_id=" + SKU + "&callback_url=/done/");
        Bundle bundle = mStarted.getBundleExtra(BasePurchaseActivity.KEY_BUNDLE);
        // The bundle passed to PurchaseActivity carries the item type, the SKU, both post URLs
        // from the stub config and the page's callback_url.
        assertEquals("inapp " + SKU + " " + AppHost.CONFIG.getProperty("purchase.post.url") + " " + AppHost.CONFIG.getProperty("subscribe.post.url") + " /done/",
                bundle.getString("type") + " " + bundle.getString("sku") + " " + bundle.getString("inapp_url") + " "
                        + bundle.getString("subscribe_url") + " " + bundle.getString("callback_url"));

        ShadowActivity.IntentSenderRequest request = shadowOf(purchase).getLastIntentSenderRequest();
        // Sending the intent sender starts the store stub's buy screen, which is captured as the
        // application's next started activity.
        request.send();
        Intent buy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity store = Robolectric.buildActivity(StoreBuyActivity.class, buy).setup().get();
        // The store screen's answer goes back to PurchaseActivity under the original request code.
        // The checks below show it is a user cancel.
        shadowOf(purchase).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        AppHost.idle();

        // A user cancel gives RESULT_CANCELED with the helper's -1005 text as the error.
        // MainActivity shows the cancel dialog, and nothing is posted.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(purchase).getResultCode());
        assertEquals(text(jp.dorravel.lib.payment.R.string.__lib_purchase_iabhelper_status_1005_user_cancel), resultBundle(purchase).getString("error"));
        assertEquals(text(R.string.payment_dialog_message_cancel), message(resumeWithResult(purchase)));
        assertNull(mServer.getLastRequest("/api/purchase"));
    }

    @Test
    public void emptyProductIdFinishesAtOnceWithTheFailureDialog() {
        launch();
        // With an empty product_id, PurchaseActivity finishes during setup with RESULT_FAILED,
        // before any store call.
        page("/native/purchase?product_id=&callback_url=/x/");
        mStarted = shadowOf(mMain).getNextStartedActivityForResult().intent;
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, mStarted).setup().get();

        assertTrue(purchase.isFinishing());
        assertEquals(BasePurchaseActivity.RESULT_FAILED, shadowOf(purchase).getResultCode());
        assertEquals(text(R.string.payment_dialog_message_failure), message(resumeWithResult(purchase)));
    }

    @Test
    public void paidPurchaseIsPostedConsumedLoggedAndReportedToFox() throws Exception {
        // Lists the SKU in the store stub with the price text ¥120 and its other details. The
        // tests read the price text back, and "6 credits" appears in the analytics event.
        StoreBillingService.addSku(SKU, "inapp", "¥120", 120000000L, "JPY", "6 credits", "Six credits");
        launch();
        // FoxClient reports the purchase with the price the SKU list task keeps.
        assertTrue(AppHost.waitFor(() -> "¥120".equals(page("/native/get_price?product_id=" + SKU))));
        PurchaseActivity purchase = startPurchase("/native/purchase?product_id=" + SKU + "&callback_url=/done/");
        String json = json("GPA.paid-1", SKU);

        handInVerified(purchase, "inapp", json);

        // One POST carries the exact data. Afterwards the store no longer owns the purchase, the
        // row holds 200, at least one step log exists, and PurchaseActivity returns RESULT_OK with
        // the callback_url.
        assertEquals(json, postedOnce("/api/purchase"));
        assertTrue(owned("inapp").isEmpty());
        assertEquals(200, state("GPA.paid-1").getStatus());
        assertTrue(new PaymentStepLogModel(mMain).countAll() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
        assertEquals("/done/", resultBundle(purchase).getString("callback_url"));

        // The store's answer carries the purchase data PurchaseActivity keeps for FoxClient.
        shadowOf(purchase).callOnActivityResult(BasePurchaseActivity.REQUEST_CODE, Activity.RESULT_OK, new Intent()
                .putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", SIGNATURE));
        // MainActivity shows the success dialog. The AnalyticsManager call log gains the purchase
        // event with order id, SKU, "6 credits", 120.0 and 1.
        AlertDialog dialog = resumeWithResult(purchase);
        assertEquals(text(R.string.payment_dialog_message_success), message(dialog));
        assertTrue(AnalyticsManager.calls().contains("sendEvent アイテム購入 GPA.paid-1 " + SKU + " 6 credits 120.0 1"));
        // Pressing the positive button loads the site with the callback as its fragment, here SITE
        // followed by /#/done/.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitFor(() -> {
            ShadowWebView.LoadDataWithBaseURL page = shadowOf(mJsView).getLastLoadDataWithBaseURL();
            return page != null && (AppHost.SITE + "/#/done/").equals(page.baseUrl);
        }));
    }

    @Test
    public void serverRefusalEndsInTheFailureDialogWithTheStatusText() throws Exception {
        // For the rest of this test, the stub server answers /api/purchase with 500.
        mServer.setStatus("/api/purchase", 500);
        launch();
        PurchaseActivity purchase = startPurchase("/native/purchase?product_id=" + SKU + "&callback_url=/done/");

        handInVerified(purchase, "inapp", json("GPA.refused-1", SKU));

        // The data is still posted once. The purchase stays owned, the row records 500, and the
        // result is RESULT_FAILED with the HTTP 500 text as the error.
        assertEquals(json("GPA.refused-1", SKU), postedOnce("/api/purchase"));
        assertEquals(1, owned("inapp").size());
        assertEquals(500, state("GPA.refused-1").getStatus());
        assertEquals(BasePurchaseActivity.RESULT_FAILED, shadowOf(purchase).getResultCode());
        assertEquals(text(jp.dorravel.lib.payment.R.string.__lib_purchase_http_status_500), resultBundle(purchase).getString("error"));
        assertEquals(text(R.string.payment_dialog_message_failure), message(resumeWithResult(purchase)));
    }

    @Test
    public void subscriptionIsPostedToTheSubscribeUrlAndNeverConsumed() throws Exception {
        launch();
        PurchaseActivity purchase = startPurchase("/native/subscribe?product_id=" + SUBS + "&callback_url=/sub/");
        // The subscribe path puts item type "subs" in the bundle.
        assertEquals("subs", mStarted.getBundleExtra(BasePurchaseActivity.KEY_BUNDLE).getString("type"));

        handInVerified(purchase, "subs", json("GPA.subs-1", SUBS));

        // Posted to /api/subscribe only, and the subscription is still owned afterwards.
        assertEquals(json("GPA.subs-1", SUBS), postedOnce("/api/subscribe"));
        assertNull(mServer.getLastRequest("/api/purchase"));
        assertEquals(1, owned("subs").size());
        assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
    }

    /** Launches and waits until the subscription restore, started when the consumable one ends, reaches the method. */
    private void launchAndRestore(String method) {
        launch();
        // Polls the step-log rows for one whose class name ends in .SubscriptionTask and whose
        // method is the given one. The step log is how the test sees how far the launch-time
        // restore has got.
        assertTrue(AppHost.waitFor(() -> {
            for (PaymentStepLog log : new PaymentStepLogModel(mMain).all()) {
                if (log.getClazz().endsWith(".SubscriptionTask") && method.equals(log.getMethod())) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void restoreAtLaunchPostsNothingUnlessOwnedPurchasesPassTheCheck() throws Exception {
        // With nothing owned, the subscription restore reaches its status-check step and nothing
        // is stored.
        launchAndRestore("onStepYPurchaseStatusCheckFinished");
        assertTrue(new PaymentStateModel(mMain).all().isEmpty());

        // Ends the first launch and clears the step log, so the next wait sees only the second
        // launch's entries.
        tearDown();
        new PaymentStepLogModel(mMain).deleteAll();
        // An owned purchase whose signature the app's key cannot verify is refused.
        StoreBillingService.addOwnedPurchase("inapp", SKU, json("GPA.owned-1", SKU), SIGNATURE);
        // Waits only for the list step. The checks after it show the purchase is neither stored,
        // consumed nor posted.
        launchAndRestore("onStepXCheckListFinished");
        assertTrue(new PaymentStateModel(mMain).all().isEmpty());
        assertEquals(1, owned("inapp").size());
        assertNull(mServer.getLastRequest("/api/purchase"));
        assertNull(mServer.getLastRequest("/api/subscribe"));
    }

    @Test
    public void priceIsAnsweredOnceTheStoreKnowsItAndKeptForTheNextStart() {
        StoreBillingService.addSku(SKU, "inapp", "¥360", 360000000L, "JPY", "6 credits", "Six credits");
        launch();
        // The price is served once the store has supplied it. A SKU the store does not list
        // answers "".
        assertTrue(AppHost.waitFor(() -> "¥360".equals(page("/native/get_price?product_id=" + SKU))));
        assertEquals("", page("/native/get_price?product_id=" + SUBS));

        tearDown();
        // Empties the store stub before relaunching, so the price must come from what the app
        // kept.
        StoreBillingService.reset();
        launch();
        assertEquals("¥360", page("/native/get_price?product_id=" + SKU));
    }

    @Test
    public void dummyPurchaseAndSubscribeShowTheSiteAnswer() {
        launch();
        // The dummy path skips the store: the app calls the site's /native/purchase with the same
        // product_id and callback_url and shows the success dialog on its answer.
        page("/native/purchase_dummy?product_id=" + SKU + "&callback_url=/done/");
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        Uri query = Uri.parse("?" + mServer.getLastRequest("/native/purchase").query);
        assertEquals(SKU + " /done/", query.getQueryParameter("product_id") + " " + query.getQueryParameter("callback_url"));
        assertEquals(text(R.string.payment_dialog_message_success), message(ShadowAlertDialog.getLatestAlertDialog()));

        // Clearing the last dialog lets the next wait see only the subscribe dummy's dialog.
        ShadowAlertDialog.reset();
        // A 503 from the site's /native/subscribe should end in the failure dialog.
        mServer.setStatus("/native/subscribe", 503);
        // Lets JsObject.PAYMENT_WAIT_TIME pass again before the page's second payment call.
        AppHost.settle(JsObject.PAYMENT_WAIT_TIME);
        page("/native/subscribe_dummy?product_id=" + SUBS + "&callback_url=/sub/");
        assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(text(R.string.payment_dialog_message_failure), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void purchaseLogAnswersTheStoredPaymentStates() throws Exception {
        launch();
        // A stored row with status 400, inserted after launch.
        new PaymentStateModel(mMain).insertOrUpdate(PaymentState.create(new PurchaseData("inapp", json("GPA.log-1", SKU), ""), 400));

        // get_purchase_data answers a JSON array of stored states. The first element is the row
        // just inserted, carrying orderId, status and the original purchase JSON.
        JSONObject log = new org.json.JSONArray(page("/native/get_purchase_data")).getJSONObject(0);

        assertEquals("GPA.log-1 400 " + json("GPA.log-1", SKU),
                log.getString("orderId") + " " + log.getInt("status") + " " + log.getString("originalData"));
    }
}
