/*
 * Robolectric tests cover how MainActivity starts a story: it downloads the offset, story and
 * resource-list JSON and the story's static files into local storage, starts the adventure scene,
 * then prefetches the next story in the background. setUp launches the activity and waits until
 * the invite id is saved and "/" has been requested, so each test begins after that first
 * exchange. The stub server's overrides, statuses, and held or released requests shape the failure
 * and timing cases. Failures are checked as a network toast, the error page loaded, notice as the
 * last scene, and the progress layer hidden.
 */
package jp.dorravel.novel.jks.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.common.jni.SceneConnector;
import jp.dorravel.common.model.json.MyPageJson;
import jp.dorravel.common.webkit.JsView;
import jp.dorravel.framework.maidengine.util.Storage;
import jp.dorravel.novel.jks.AppHost;
import jp.dorravel.novel.jks.R;
import jp.dorravel.novel.jks.app.view.LoadingView;
import stubs.jni.ShadowSceneConnector;
import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StoryTest {

    private static final String ERROR_PAGE = "file:///android_asset/html/error.html";

    private GameServer mServer;
    private MainActivity mActivity;
    private Context mApp;
    private JsView mJsView;

    @Before
    public void setUp() {
        AppHost.prepare();
        mServer = AppHost.server();
        // A plain main intent, as the launcher would send, so the notice scene plays first.
        mActivity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();
        mApp = mActivity.getApplicationContext();
        mJsView = mActivity.findViewById(R.id.jsview);
        // The launch saves the invite id that the later requests carry.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MyPageJson.getSavedInviteId(mApp) != null && mServer.getLastRequest("/") != null;
            }
        });
    }

    /**
     * Fails the test when AppHost.waitFor reports that the condition never held.
     */
    private static void waitFor(Callable<Boolean> condition) {
        assertTrue(AppHost.waitFor(condition));
    }

    private void waitForRequest(final String path) {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.getLastRequest(path) != null;
            }
        });
    }

    /**
     * Waits until adventure is the last scene started, which marks the end of a successful story
     * start.
     */
    private void waitForAdventure() {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "adventure".equals(ShadowSceneConnector.lastScene());
            }
        });
    }

    @Test
    public void startStoryFromPageDownloadsStoryAndStartsAdventureThenPrefetchesNext() {
        // A resource of an older static version, stored before; json/ stays.
        Storage.saveLocalCache(mApp, "story/ep0/old.png", new byte[]{1});
        Storage.saveLocalCache(mApp, "json/keep.json", "{}".getBytes());

        // The s parameter names the story, and ret becomes the adventure scene's parameter.
        mJsView.getJsViewClient().shouldInterceptRequest(mJsView,
                AppHost.SITE + "/native/start_story?s=ep1&ret=/mypage/");
        AppHost.idle();
        assertEquals("ep1", AppConfigConnector.getInstance().getStoryId());
        waitForAdventure();
        assertEquals("/mypage/", ShadowSceneConnector.lastParameter());

        assertTrue(Storage.hasLocalCache(mApp, "json/offset.json"));
        assertEquals("{\"scenario_id\":\"ep1\",\"title\":\"Sample story 1\"}", Storage.slurpLocalCache(mApp, "json/ep1.json"));
        assertTrue(Storage.hasLocalCache(mApp, "json/ep1_resource.json"));
        assertFalse(Storage.hasLocalCache(mApp, "story/ep0/old.png"));
        assertTrue(Storage.hasLocalCache(mApp, "json/keep.json"));
        // Version 1 matches the /static/1/ paths the files were fetched from.
        assertEquals(1, Storage.getStaticCacheVersion(mApp));
        assertEquals(69, Storage.loadLocalCache(mApp, "story/ep1/bg.png").length);
        // The password zip is expanded beside itself.
        assertEquals("Sample scenario text of story ep1.", Storage.slurpLocalCache(mApp, "story/ep1/text/hello.txt").trim());

        // Each download carries the saved invite id as its __u query and the app headers,
        // including the KPI id header.
        for (String path : new String[]{"/api/offset.json", "/api/story/ep1.json", "/api/resource_list/ep1.json",
                "/static/1/story/ep1/bg.png", "/static/1/story/ep1/text.zip"}) {
            GameServer.Request request = mServer.getLastRequest(path);
            assertEquals(path, "__u=stub-invite-0001", request.query);
            assertEquals(path, "jp.dorravel.novel.jks", request.getHeader("X-Package-Name"));
            assertEquals(path, "native", request.getHeader("X-Yoga-Request-From"));
            assertNotNull(path, request.getHeader("X-Yoga-Authorization"));
            assertNotNull(path, request.getHeader("X-Yoga-Kpi-ID"));
        }

        LoadingView progress = mActivity.findViewById(R.id.progress_layer);
        // The story's progress layer ends full at 2 of 2, then hides.
        assertEquals(2, progress.getMax());
        assertEquals(2, progress.getProgressBar().getProgress());
        assertEquals(View.GONE, progress.getVisibility());

        // The next story of the list is fetched in the background.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Storage.hasLocalCache(mApp, "story/ep2/bg.png");
            }
        });
        // The prefetch uses the same invite query and native header as the main download.
        assertEquals("__u=stub-invite-0001", mServer.getLastRequest("/api/resource_list/ep2.json").query);
        assertEquals("native", mServer.getLastRequest("/static/1/story/ep2/bg.png").getHeader("X-Yoga-Request-From"));
    }

    @Test
    public void startStoryExpandsPreInstallPackFirst() {
        // Application/story/ep2.zip holds story/ep2/bg.png, packed with the config's password.
        mActivity.startStory("ep2", "/mypage/");
        waitForAdventure();

        assertEquals("ep2", AppConfigConnector.getInstance().getStoryId());
        assertEquals(69, Storage.loadLocalCache(mApp, "story/ep2/bg.png").length);
        assertNotNull(mServer.getLastRequest("/api/resource_list/ep2.json"));
        assertNull(mServer.getLastRequest("/static/1/story/ep2/bg.png"));
        assertEquals(1, Storage.getStaticCacheVersion(mApp));
    }

    @Test
    public void failedLoadShowsToastAndErrorPageAndClearsPlayingFlag() {
        // The player passes the notice scene to the site's page, which starts the story.
        SceneConnector.jni_onSceneEnd("notice", "{\"url\":\"" + AppHost.SITE + "/\"}");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.getRequests().lastIndexOf("GET /") > mServer.getRequests().indexOf("GET /");
            }
        });
        String list = "/api/resource_list/ep1.json";
        // A maintenance flag, an error field, or a 404 on a resource each make the start fail;
        // after the error field, no resource list is kept in storage.
        mServer.setOverride(list, "{\"timestamp\":1700000000,\"version\":1,\"is_maintenance\":1}");
        assertStoryFails();

        mServer.setOverride(list, "{\"timestamp\":1700000000,\"version\":1,\"error\":\"server error\"}");
        assertStoryFails();
        assertFalse(Storage.hasLocalCache(mApp, "json/ep1_resource.json"));

        // reset clears the body overrides, so the list is served normally and the 404 on bg.png is
        // the only failure.
        mServer.reset();
        mServer.setStatus("/static/1/story/ep1/bg.png", 404);
        assertStoryFails();
        assertNotNull(mServer.getLastRequest("/static/1/story/ep1/bg.png"));
    }

    private void assertStoryFails() {
        // Counting toasts first lets the wait pass only on a toast shown by this start.
        final int toasts = ShadowToast.shownToastCount();
        mActivity.startStory("ep1", "/mypage/");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > toasts;
            }
        });
        assertEquals(mActivity.getString(R.string.network_loading_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(ERROR_PAGE, shadowOf(mJsView).getLastLoadedUrl());
        assertEquals("notice", ShadowSceneConnector.lastScene());
        assertEquals(View.GONE, mActivity.findViewById(R.id.progress_layer).getVisibility());
        // With the playing flag cleared, the error page shows once the web view has drawn it.
        mJsView.setVisibility(View.GONE);
        mJsView.getJsViewClient().onPageFinished(mJsView, ERROR_PAGE);
        assertEquals(View.VISIBLE, mJsView.getVisibility());
    }

    @Test
    public void notEnoughCacheLogsTheTextAndReportsAnError() {
        // The cache directory reports 10 free blocks out of 100, too few for the story, so the
        // start fails before offset.json is requested.
        ShadowStatFs.registerStats(mApp.getCacheDir(), 100, 10, 10);
        ShadowLog.clear();
        mActivity.startStory("ep1", "/mypage/");
        AppHost.idle();

        String text = mApp.getString(R.string.__maidengine_error_not_enough_cache_space);
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The |= keeps the flag true once any error-level log line contains the text.
            logged |= item.type == Log.ERROR && item.msg.contains(text);
        }
        assertTrue(logged);
        assertEquals(mActivity.getString(R.string.network_loading_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(ERROR_PAGE, shadowOf(mJsView).getLastLoadedUrl());
        assertNull(mServer.getLastRequest("/api/offset.json"));
    }

    @Test
    public void endingAdventureStopsPrefetchAndLoadsReturnPath() {
        // Holding ep2's list keeps the prefetch waiting while the adventure ends.
        mServer.hold("/api/resource_list/ep2.json");
        mActivity.startStory("ep1", "/mypage/");
        waitForAdventure();
        waitForRequest("/api/resource_list/ep2.json");

        SceneConnector.jni_onSceneEnd("adventure", "/story_end/");
        AppHost.idle();
        // Ending the adventure loads its parameter as the SITE + "/#" + path page.
        assertEquals(AppHost.SITE + "/#/story_end/", mJsView.getUrl());
        mServer.release("/api/resource_list/ep2.json");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until a GET / comes after the held list request, so the list has been
                // answered before the checks.
                return mServer.getRequests().lastIndexOf("GET /") > mServer.getRequests().indexOf("GET /api/resource_list/ep2.json");
            }
        });
        // Settling gives any remaining prefetch work time to run, so the checks that follow show
        // it has stopped.
        AppHost.settle(300);
        assertNull(mServer.getLastRequest("/static/1/story/ep2/bg.png"));
        assertFalse(Storage.hasLocalCache(mApp, "story/ep2/bg.png"));
    }
}
