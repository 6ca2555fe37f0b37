/*
 * Drives MainActivity under Robolectric and checks how the app connects to Noah, shows its banner,
 * sends its GUID and retries failed results, judged by the calls Noah records in order. setUp
 * launches the activity and finds its JsView. Page.request then asks the bridge's /native/ URLs as
 * the page would and returns the reply body.
 */
package jp.dorravel.plugin.noah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import jp.dorravel.common.model.json.MyPageJson;
import jp.dorravel.novel.jks.AppHost;
import jp.dorravel.novel.jks.R;
import jp.dorravel.novel.jks.app.activity.MainActivity;
import jp.dorravel.novel.jks.webkit.AppJsView;
import jp.dorravel.novel.jks.webkit.Page;
import jp.noahapps.sdk.Noah;

/** NoahClient as MainActivity sets it up, with the Noah SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NoahClientTest {

    /**
     * Matches the "connect appId actionId" entry that Noah.connect records for the ids the app
     * passes.
     */
    private static final String CONNECT = "connect noah_app_id noah_action_id";

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private AppJsView mJsView;

    @Before
    public void setUp() {
        AppHost.prepare();
        mController = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        mActivity = mController.get();
        mJsView = mActivity.findViewById(R.id.jsview);
    }

    @Test
    public void connectsOnResumeShowsTheBannerAndSendsTheGuid() {
        // The launch's resume makes connect the first recorded call, and its successful callback
        // then commits the action id.
        assertEquals(CONNECT, Noah.calls().get(0));
        assertTrue(Noah.calls().contains("commit noah_action_id"));
        ViewGroup banner = mActivity.findViewById(R.id.noah_banner_layout);
        assertEquals(1, banner.getChildCount());
        assertEquals("true", Page.request(mJsView, "noah_offer_enable"));

        // Once the invite id is saved, the next connect sends it as the GUID.
        assertTrue(AppHost.waitFor(() -> MyPageJson.getSavedInviteId(mActivity) != null));
        mController.pause().resume();
        AppHost.idle();
        assertTrue(Noah.calls().toString(), Noah.calls().contains("setGUID stub-invite-0001"));
        // Still one child, so reconnecting does not add a second banner.
        assertEquals(1, banner.getChildCount());
        Page.request(mJsView, "start_noah?banner_id=1");
        assertTrue(Noah.calls().contains("startOfferActivity stub-invite-0001"));

        mController.pause();
        // Once the activity is paused, the bridge reports the offer as unavailable.
        assertEquals("false", Page.request(mJsView, "noah_offer_enable"));
    }

    @Test
    public void aFailedConnectOrBannerIsRetriedUpToThreeTimes() {
        // Cleared so that only the retries' connects are counted, not the one from the launch.
        Noah.calls().clear();
        for (int i = 0; i < 4; i++) {
            mActivity.onConnect(901);
        }
        // Four failures give three connects, because the fourth failure is past the retry limit.
        assertEquals(3, Collections.frequency(Noah.calls(), CONNECT));
        // The retries connect; a later failure is retried afresh.
        AppHost.idle();
        Noah.calls().clear();
        mActivity.onConnect(901);
        assertEquals(1, Collections.frequency(Noah.calls(), CONNECT));

        // A failed banner request is retried the same way.
        Noah.calls().clear();
        for (int i = 0; i < 4; i++) {
            mActivity.onBanner(901);
        }
        // The same limit applies here: four failed banner results give three banner requests.
        assertEquals(3, Collections.frequency(Noah.calls(), "getBanner 100"));
    }
}
