/*
 * Runs the two background payment tasks to completion against the stub store and the stub server.
 * ConsumeRestoreTask posts owned consumables and then consumes them. ConsumeLogPostTask reposts
 * stored purchases whose last post did not get 200. Each test records the listener's outcome in
 * mFinished. It then checks what was posted, what the store still owns, and the status stored for
 * each order, all through the Purchases helpers.
 */
package jp.dorravel.lib.payment.v3.task;

import static jp.dorravel.lib.payment.Purchases.json;
import static jp.dorravel.lib.payment.Purchases.owned;
import static jp.dorravel.lib.payment.Purchases.postedOnce;
import static jp.dorravel.lib.payment.Purchases.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.novel.jks.AppHost;
import jp.dorravel.novel.jks.payment.AppPaymentPostClientImpl;
import jp.dorravel.novel.jks.payment.AppPaymentRestoreTaskImpl;
import jp.dorravel.novel.jks.payment.PaymentSettings;
import stubs.store.StoreBillingService;

/**
 * The tasks that post owned or stored purchases to the server stand-in. No store signature can pass
 * the check here (no working key): owned purchases are handed in as the verified inventory.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseStatusTasksTest {

    private static final String SKU = "jp.dorravel.novel.jks.item.credit.15";

    private Application mApp;
    private String mKey;
    /**
     * Gets one entry per listener call, in the order the calls arrive. A task that reported twice
     * would leave two entries, and the "[success]" checks would fail.
     */
    private final List<String> mFinished = new ArrayList<String>();

    @Before
    public void setUp() {
        mApp = AppHost.prepare();
        // The key that the app's settings give, handed to each task as the app would hand it.
        mKey = PaymentSettings.getBase64PublicKey(mApp);
    }

    /**
     * Installs a listener that records success, error with its response code, or cancel. It then
     * starts the task and pumps the main looper until an outcome arrives. The assertion fails if
     * no outcome arrives within the ten seconds AppHost.waitFor allows.
     */
    private void runToTheEnd(PaymentTask task, Runnable start) {
        task.setOnPurchaseFinishedListener(new PaymentTask.OnPurchaseFinishListener() {
            public void onSuccess(PaymentTaskResult result) {
                mFinished.add("success");
            }

            public void onError(PaymentTaskResult result) {
                mFinished.add("error " + result.getResponseCode());
            }

            public void onCancel(PaymentTaskResult result) {
                mFinished.add("cancel");
            }
        });
        start.run();
        assertTrue(AppHost.waitFor(() -> !mFinished.isEmpty()));
    }

    @Test
    public void restorePostsVerifiedOwnedConsumablesAndConsumesThem() throws Exception {
        String consumable = json("GPA.restore-1", SKU);
        String unconsumable = json("GPA.restore-2", "unconsumable.pass");
        // Both purchases also go into the store stub. Consuming one then changes what owned
        // reports afterwards.
        StoreBillingService.addOwnedPurchase("inapp", SKU, consumable, "sig");
        StoreBillingService.addOwnedPurchase("inapp", "unconsumable.pass", unconsumable, "sig");
        // The store's owned list, as it reads once its signatures pass the check.
        Inventory inventory = new Inventory();
        inventory.addPurchase(new PurchaseData("inapp", consumable, "sig"));
        inventory.addPurchase(new PurchaseData("inapp", unconsumable, "sig"));
        // Overriding stepXCheckList skips the store's inventory query. It passes the prepared
        // inventory straight to the step that handles the list, as a successful refresh with code
        // 0.
        ConsumeRestoreTask task = new ConsumeRestoreTask(Robolectric.buildActivity(Activity.class).setup().get(), mKey) {
            @Override
            public void stepXCheckList(CheckPosition position) {
                onStepXCheckListFinished(position, new IabResult(0, "Inventory refresh successful."), inventory);
            }
        };
        task.setPurchaseStatusCheckInterface(new AppPaymentRestoreTaskImpl(mApp));

        runToTheEnd(task, task::start);

        // Exactly one success call, with no error or cancel.
        assertEquals("[success]", mFinished.toString());
        // Only the consumable's data reaches /api/purchase, and only once. The unconsumable.pass
        // purchase is never posted.
        assertEquals(consumable, postedOnce("/api/purchase"));
        // The consumed purchase is gone from the store, while the other one stays owned.
        assertEquals("[unconsumable.pass]", owned("inapp").toString());
        // The stored row for the posted order records the server's 200.
        assertEquals(200, state("GPA.restore-1").getStatus());
    }

    @Test
    public void logPostRepostsStoredPurchasesThatDidNotPassAndUpdatesTheirStatus() throws Exception {
        PaymentStateModel model = new PaymentStateModel(mApp);
        // Three stored rows: an in-app order last answered 500, an in-app order answered 200, and
        // a subscription answered 500.
        model.insertOrUpdate(PaymentState.create(new PurchaseData("inapp", json("GPA.failed-1", SKU), ""), 500));
        model.insertOrUpdate(PaymentState.create(new PurchaseData("inapp", json("GPA.passed-1", SKU), ""), 200));
        model.insertOrUpdate(PaymentState.create(new PurchaseData("subs", json("GPA.subs-1", SKU), ""), 500));
        ConsumeLogPostTask task = new ConsumeLogPostTask(mApp, mKey);
        task.setPurchaseStatusCheckInterface(new AppPaymentPostClientImpl(mApp,
                AppHost.CONFIG.getProperty("purchase.post.url"), AppHost.CONFIG.getProperty("subscribe.post.url")));

        runToTheEnd(task, task::start);

        assertEquals("[success]", mFinished.toString());
        // Only the failed in-app order is reposted. The order already at 200 is not sent again.
        assertEquals(json("GPA.failed-1", SKU), postedOnce("/api/purchase"));
        // The stored subscription is not reposted to the subscribe URL, so its row keeps status
        // 500.
        assertNull(AppHost.server().getLastRequest("/api/subscribe"));
        // The repost's 200 replaces the stored 500.
        assertEquals(200, state("GPA.failed-1").getStatus());
        assertEquals(500, state("GPA.subs-1").getStatus());
    }
}
