/*
 * Checks the ad SDK calls that MainActivity and its page bridge make, reading them back from the
 * call lists the SDK classes record. The first test launches twice. The banner service's process
 * call happens once across both launches, while each launch sends a default conversion, and
 * repeated start_fox page requests show which movements are sent once and which are sent each
 * time. The second test registers a credits SKU in the test store and waits for the launch's SKU
 * list to hold it. It then takes FoxClient's save and send pair through a pending purchase, a
 * successful one and one already sent.
 */
package jp.dorravel.novel.jks.client.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import bannerAdManager.BannerAdService;
import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.dorravel.lib.payment.v3.task.SkuListTask;
import jp.dorravel.novel.jks.AppHost;
import jp.dorravel.novel.jks.R;
import jp.dorravel.novel.jks.app.activity.MainActivity;
import jp.dorravel.novel.jks.payment.PaymentSettings;
import jp.dorravel.novel.jks.webkit.AppJsView;
import jp.dorravel.novel.jks.webkit.Page;
import stubs.store.StoreBillingService;

/** The banner and Fox ad clients as MainActivity sets them up. */
@RunWith(RobolectricTestRunner.class)
public class AdClientsTest {

    /**
     * Product id used both for the store's SKU and for the purchase data that storeResult builds.
     */
    private static final String CREDITS = "jp.dorravel.novel.jks.item.credit.40";

    @Before
    public void setUp() {
        AppHost.prepare();
    }

    private static List<String> events() {
        // Only sendEvent entries are kept, so other analytics calls such as sendStartSession don't
        // change the counts.
        return AnalyticsManager.calls().stream().filter(call -> call.startsWith("sendEvent")).collect(Collectors.toList());
    }

    @Test
    public void launchesRunTheBannerServiceOnceAndSendFoxConversionsAndTheFirstDayEventOnce() {
        // The first launch is driven to destroy, so the second is a separate launch, as reopening
        // the app would be.
        AppHost.launch(new Intent(Intent.ACTION_MAIN)).pause().stop().destroy();
        assertEquals(Arrays.asList("process"), BannerAdService.calls());
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals(Arrays.asList("process"), BannerAdService.calls());
        // One default conversion per launch, and there were two launches.
        assertEquals(Arrays.asList("sendConversion default", "sendConversion default"), AdManager.calls());
        assertTrue(AnalyticsManager.calls().contains("sendStartSession"));

        AppJsView view = activity.findViewById(R.id.jsview);
        Page.request(view, "start_fox?movement=end_first_day_scenario");
        Page.request(view, "start_fox?movement=end_first_day_scenario");
        Page.request(view, "start_fox?movement=tutorial_end");
        Page.request(view, "start_fox?movement=tutorial_end");
        // In call order, end_first_day_scenario gives one entry for its two requests, while
        // tutorial_end gives one entry per request.
        assertEquals(Arrays.asList("sendLtvConversion 3882", "sendLtvConversion 3881", "sendLtvConversion 3881"),
                LtvManager.calls());
    }

    private static Intent storeResult(String orderId, int purchaseState) {
        // Builds the store's result extra as JSON; the token is derived from the order id, so each
        // order has its own.
        return new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + CREDITS
                + "\",\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"t-" + orderId + "\"}");
    }

    @Test
    public void foxGetsASuccessfulPurchaseOnce() {
        // The price is given in micros: 1,200 yen is 1,200,000,000 micros, which appears as 1200.0
        // in the event below.
        StoreBillingService.addSku(CREDITS, "inapp", "¥1,200", 1200000000L, "JPY", "40 credits", "Forty credits");
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        // The launch's SKU list task keeps the store's details.
        assertTrue(AppHost.waitFor(() -> new SkuListTask(activity, PaymentSettings.getBase64PublicKey(activity)).getSkuInfo(CREDITS) != null));
        FoxClient fox = activity.getFoxClient();

        // Nothing kept, or a purchase not in the purchased state: nothing is sent.
        assertFalse(fox.sendPurchaseData());
        // Saving a pending purchase (state 2) succeeds, but sending still returns false because
        // the purchase isn't in the purchased state.
        assertTrue(fox.savePurchaseData(storeResult("GPA.pending", 2)));
        assertFalse(fox.sendPurchaseData());

        // After a successful purchase the event goes once.
        assertTrue(fox.savePurchaseData(storeResult("GPA.credits-1", 0)));
        assertTrue(fox.sendPurchaseData());
        // The event carries the order id, the product id, the "40 credits" text given to the
        // store, the price converted from micros, and 1.
        assertEquals(Arrays.asList("sendEvent アイテム購入 GPA.credits-1 " + CREDITS + " 40 credits 1200.0 1"), events());
        // Only subscription SKUs add an LTV event.
        assertTrue(LtvManager.calls().isEmpty());
        // A purchase already sent isn't sent again, so the event count stays at one.
        assertFalse(fox.sendPurchaseData());
        assertEquals(1, events().size());
    }
}
