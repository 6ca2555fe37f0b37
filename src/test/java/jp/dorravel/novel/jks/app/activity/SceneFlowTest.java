/*
 * Robolectric tests drive MainActivity through AppHost, which prepares a local game server and
 * launches the activity; each test then feeds the activity scene ends through SceneConnector,
 * page-finish callbacks through the web view's client, or intercepted native URLs. They check
 * which scenes the shadow connector recorded, what the web view loaded, and what the progress
 * layer shows. launch() stores the activity, web view and progress layer in fields, so it must run
 * before any helper that reads them. The waits poll through AppHost.waitFor, and idleFor moves the
 * main looper clock so that timed hides and the debug notification can be checked at set moments.
 */
package jp.dorravel.novel.jks.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import jp.dorravel.common.debug.DebugActionReceiver;
import jp.dorravel.common.jni.ActiveActionConnector;
import jp.dorravel.common.jni.SceneConnector;
import jp.dorravel.common.webkit.JsView;
import jp.dorravel.novel.jks.AppHost;
import jp.dorravel.novel.jks.R;
import jp.dorravel.novel.jks.app.view.LoadingView;
import jp.dorravel.novel.jks.debug.DebugActionReceiverImpl;
import jp.noahapps.sdk.Noah;
import stubs.jni.ShadowSceneConnector;
import stubs.server.GameServer;

/** MainActivity's scene flow, page loading, debug notification and native clear-cache. */
@RunWith(RobolectricTestRunner.class)
public class SceneFlowTest {

    /**
     * SITE is the base of every page URL the tests load; ERROR_PAGE is the asset URL the web view
     * loads when a page fetch fails.
     */
    private static final String SITE = AppHost.SITE;
    private static final String ERROR_PAGE = "file:///android_asset/html/error.html";

    private GameServer mServer;
    private MainActivity mActivity;
    private JsView mView;
    private LoadingView mProgress;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        mServer = AppHost.server();
    }

    /**
     * Keeps the launched activity and its two views for the helpers, and returns the controller so
     * a test can drive the lifecycle, as the notification test does with pause and stop.
     */
    private ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = AppHost.launch(intent);
        mActivity = controller.get();
        mView = mActivity.findViewById(R.id.jsview);
        mProgress = mActivity.findViewById(R.id.web_progress_layer);
        return controller;
    }

    /**
     * The web-view-mode intent opens the URL directly in the web view without starting a scene,
     * which the first test checks.
     */
    private ActivityController<MainActivity> launchWebViewMode(String url) {
        return launch(MainActivity.getWebViewModeIntent(RuntimeEnvironment.getApplication(), url));
    }

    private ShadowWebView web() {
        return shadowOf(mView);
    }

    /** Waits until the web view got the page of this URL over the network (or one starting so). */
    private String awaitPage(final String urlPrefix) {
        // A page counts as arrived once it is passed to loadDataWithBaseURL with a base URL that
        // starts with the prefix, and the full base URL is returned for use with pageFinished.
        assertTrue("page " + urlPrefix, AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ShadowWebView.LoadDataWithBaseURL page = web().getLastLoadDataWithBaseURL();
                return page != null && page.baseUrl.startsWith(urlPrefix);
            }
        }));
        return web().getLastLoadDataWithBaseURL().baseUrl;
    }

    /** Waits for a request to the path newer than the one given. */
    private GameServer.Request awaitRequest(final String path, final GameServer.Request previous) {
        // Compares against the previous request by identity, so a later request to the same path
        // counts even if it looks the same; pass null when any request will do.
        assertTrue("request " + path, AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GameServer.Request last = mServer.getLastRequest(path);
                return last != null && last != previous;
            }
        }));
        return mServer.getLastRequest(path);
    }

    /** The page-finish callback, as the WebView gives it to its client. */
    private void pageFinished(String url) {
        // Tests call this themselves, because the shadow web view does not report page finishes on
        // its own.
        mView.getJsViewClient().onPageFinished(mView, url);
    }

    private void sceneEnd(String scene, String parameter) {
        // Idling after the scene end runs the work the activity posted, so the assertions see its
        // effect.
        SceneConnector.jni_onSceneEnd(scene, parameter);
        AppHost.idle();
    }

    private void idleFor(long millis) {
        // Runs every main-looper task that falls due within the given number of milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * On finish, the movie route sets the progress to 20 of 100, and the layer hides after a
     * delay: it is still visible at 900 ms and gone 200 ms later.
     */
    @Test
    public void webViewModeLoadsPageWithAppHeadersUnderProgressThatHidesAfterFinish() {
        launchWebViewMode(SITE + "/#/tutorials/movie");
        assertTrue(ShadowSceneConnector.scenes().isEmpty());
        assertEquals(View.VISIBLE, mView.getVisibility());
        assertEquals(View.VISIBLE, mProgress.getVisibility());
        assertEquals(0, mProgress.getProgressBar().getProgress());

        String url = awaitPage(SITE + "/#/tutorials/movie");
        // The request goes to path "/" because the fragment part of the URL is not sent to the
        // server.
        GameServer.Request request = mServer.getLastRequest("/");
        assertEquals("GET", request.method);
        assertEquals("jp.dorravel.novel.jks", request.getHeader("X-Package-Name"));
        assertEquals("30", request.getHeader("X-Version-Code"));
        assertEquals("native", request.getHeader("X-Yoga-Request-From"));
        assertNotNull(request.getHeader("X-Yoga-Authorization"));
        assertTrue(web().getLastLoadDataWithBaseURL().data.contains("Game server stand-in"));

        pageFinished(url);
        // The progress becomes the step for the finished route, which is 20 for the movie route.
        assertEquals(20, mProgress.getProgressBar().getProgress());
        assertEquals("20%", mProgress.getProgressText().getText().toString());
        // Laying out the views moves the looper clock a little on its own.
        idleFor(900);
        assertEquals(View.VISIBLE, mProgress.getVisibility());
        // 900 plus 200 ms passes the hide delay, while 900 ms alone does not.
        idleFor(200);
        assertEquals(View.GONE, mProgress.getVisibility());
        assertEquals(View.VISIBLE, mView.getVisibility());
    }

    @Test
    public void loadAfterTheLayerHidRestartsTheProgress() {
        // The intro1 route finishes at 30%; after the layer hides, a new load shows it again from
        // 0%, and the my route then finishes at 10%.
        launchWebViewMode(SITE + "/#/tutorials/intro1/");
        pageFinished(awaitPage(SITE + "/#/tutorials/intro1/"));
        assertEquals("30%", mProgress.getProgressText().getText().toString());
        idleFor(1100);
        assertEquals(View.GONE, mProgress.getVisibility());

        // Calling loadUrl on the view is enough to bring the hidden layer back.
        mView.loadUrl(SITE + "/#/my/");
        assertEquals(View.VISIBLE, mProgress.getVisibility());
        assertEquals("0%", mProgress.getProgressText().getText().toString());
        pageFinished(SITE + "/#/my/");
        assertEquals("10%", mProgress.getProgressText().getText().toString());

        // A restart with nothing to load shows it done.
        mProgress.resetProgress(0);
        assertEquals("100%", mProgress.getProgressText().getText().toString());
    }

    /**
     * Only root URLs, with or without the trailing slash, get a __t= query parameter; /index.html
     * and URLs with a fragment get none.
     */
    @Test
    public void timestampOnlyForRootUrlsWithoutFragmentAndProgressStepsByRoute() {
        launchWebViewMode(SITE + "/index.html");
        GameServer.Request page = awaitRequest("/index.html", null);
        assertTrue(page.query == null || !page.query.contains("__t="));

        sceneEnd("notice", "{\"url\":\"" + SITE + "/\"}");
        GameServer.Request root = awaitRequest("/", null);
        assertTrue(root.query, root.query.contains("__t="));
        sceneEnd("notice", "{\"url\":\"" + SITE + "\"}");
        // Passing root as the previous request tells the bare SITE request apart, since it also
        // reaches "/".
        GameServer.Request bare = awaitRequest("/", root);
        assertTrue(bare.query, bare.query.contains("__t="));
        sceneEnd("start_game", "{\"url\":\"" + SITE + "/#/my/\"}");
        GameServer.Request fragment = awaitRequest("/", bare);
        assertTrue(fragment.query == null || !fragment.query.contains("__t="));

        // The layer is still showing from these loads, at 0 of 100.
        pageFinished(SITE + "/#/other/");
        // A finish on an unknown route or on a page without a route leaves the progress at 0,
        // while the my route gives 10 and intro1 gives 30, all against a maximum of 100.
        assertEquals(0, mProgress.getProgressBar().getProgress());
        pageFinished(SITE + "/index.html");
        assertEquals(0, mProgress.getProgressBar().getProgress());
        pageFinished(SITE + "/#/my/");
        assertEquals(10, mProgress.getProgressBar().getProgress());
        pageFinished(SITE + "/#/tutorials/intro1");
        assertEquals(30, mProgress.getProgressBar().getProgress());
        assertEquals(100, mProgress.getMax());
    }

    @Test
    public void failedPageLoadShowsErrorPage() {
        // A 500 status on the page makes the activity load the error asset by URL, so no page data
        // is passed to loadDataWithBaseURL.
        mServer.setStatus("/index.html", 500);
        launchWebViewMode(SITE + "/index.html");
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ERROR_PAGE.equals(web().getLastLoadedUrl());
            }
        }));
        assertNull(web().getLastLoadDataWithBaseURL());
    }

    @Test
    public void preloadPageFinishingAfterNoticeEndsStaysHidden() {
        // A plain launch first loads the preload page while the web view stays hidden.
        launch(new Intent(Intent.ACTION_MAIN));
        String preload = awaitPage(SITE + "/#/__native_preload__/");
        assertEquals(SITE + "/#/__native_preload__/", preload);

        // The notice ends as the web view finishes the preload page, before the next page loads.
        SceneConnector.jni_onSceneEnd("notice", "{\"url\":\"" + SITE + "/index.html\"}");
        // No idle runs between the scene end and this finish, so the finish arrives before the
        // queued page load, and neither the view nor the layer may show for the preload page.
        pageFinished(preload);
        assertEquals(View.GONE, mView.getVisibility());
        assertEquals(View.GONE, mProgress.getVisibility());

        // The view shows only once the page named by the notice has arrived.
        awaitPage(SITE + "/index.html");
        assertEquals(View.VISIBLE, mView.getVisibility());
    }

    @Test
    public void noticeAndAdventureEndsLoadTheirPages() {
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(View.GONE, mView.getVisibility());
        // Clearing the recorded calls means the closeBanner check only sees calls made after the
        // notice ends.
        Noah.calls().clear();
        sceneEnd("notice", "{\"url\":\"" + SITE + "/index.html\"}");
        awaitPage(SITE + "/index.html");
        assertEquals(View.VISIBLE, mView.getVisibility());
        assertTrue(Noah.calls().contains("closeBanner"));

        // The adventure parameter is a plain path, and it is loaded as SITE + "/#" + path.
        sceneEnd("adventure", "/my/");
        assertEquals(SITE + "/#/my/", awaitPage(SITE + "/#/my/"));
    }

    @Test
    public void debugSceneEndLoadsHttpUrlElseRestartsStartGame() {
        launch(new Intent(Intent.ACTION_MAIN));
        sceneEnd("debug", "{\"url\":\"" + SITE + "/index.html\"}");
        awaitPage(SITE + "/index.html");
        assertEquals(View.VISIBLE, mView.getVisibility());

        sceneEnd("debug", "{\"url\":\"/debug/\"}");
        assertEquals(View.GONE, mView.getVisibility());
        assertEquals("start_game", ShadowSceneConnector.lastScene());
        assertEquals("{}", ShadowSceneConnector.lastParameter());
    }

    @Test
    public void pageOptionMenuAndGoTopStartScenesWithWebViewHidden() {
        launchWebViewMode(SITE + "/index.html");
        awaitPage(SITE + "/index.html");
        assertEquals(View.VISIBLE, mView.getVisibility());

        mView.getJsViewClient().shouldInterceptRequest(mView, SITE + "/native/show_option_menu");
        AppHost.idle();
        assertEquals("option_menu", ShadowSceneConnector.lastScene());
        assertEquals(View.GONE, mView.getVisibility());
        sceneEnd("option_menu", "");
        assertEquals(View.VISIBLE, mView.getVisibility());

        mView.getJsViewClient().shouldInterceptRequest(mView, SITE + "/native/go_top");
        AppHost.idle();
        assertEquals("start_game", ShadowSceneConnector.lastScene());
        assertEquals(View.GONE, mView.getVisibility());
    }

    @Test
    public void debugNotificationActionsWorkOnlyBetweenScenesAndGoAfterStop() throws Exception {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        NotificationManager manager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        idleFor(300);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(2, notification.actions.length);
        Notification.Action appDebug = notification.actions[0];
        Notification.Action webDebug = notification.actions[1];
        assertEquals(DebugActionReceiver.ACTION_INTENT_APP_DEBUG, shadowOf(appDebug.actionIntent).getSavedIntent().getAction());
        assertEquals(DebugActionReceiver.ACTION_INTENT_WEB_DEBUG, shadowOf(webDebug.actionIntent).getSavedIntent().getAction());

        // The notice scene plays: the action is ignored.
        appDebug.actionIntent.send();
        AppHost.idle();
        // The scene list's toString shows the recorded scenes in the order they started.
        assertEquals("[notice]", ShadowSceneConnector.scenes().toString());

        sceneEnd("notice", "{\"url\":\"" + SITE + "/index.html\"}");
        appDebug.actionIntent.send();
        AppHost.idle();
        assertEquals("[notice, start_game]", ShadowSceneConnector.scenes().toString());

        sceneEnd("start_game", "{\"url\":\"" + SITE + "/index.html\"}");
        webDebug.actionIntent.send();
        AppHost.idle();
        assertEquals(SITE + "/#/debug/", awaitPage(SITE + "/#/debug/"));

        controller.pause().stop();
        idleFor(300);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test
    public void debugReceiverRegistersAgainAfterItWasUnregistered() {
        launch(new Intent(Intent.ACTION_MAIN));
        DebugActionReceiver receiver = new DebugActionReceiverImpl(mActivity, true);
        Intent action = DebugActionReceiver.createDebugSignalReceiverIntent(DebugActionReceiver.ACTION_INTENT_APP_DEBUG);
        // Two rounds of register and unregister show that the receiver is listed again after each
        // register, even after an unregister.
        for (int i = 0; i < 2; i++) {
            receiver.registerDebugActionEvent();
            assertTrue(shadowOf(mActivity.getApplication()).getReceiversForIntent(action).contains(receiver));
            receiver.unregisterDebugActionEvent();
        }
    }

    @Test
    public void nativeClearCacheClearsWebCacheAndStoredResources() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        File stored = new File(mActivity.getCacheDir(), "static/1/story/ep1/bg.png");
        // Both calls must succeed so that the later exists() check covers a file that was really
        // on disk.
        assertTrue(stored.getParentFile().mkdirs() && stored.createNewFile());

        // The native clear-cache call must clear the web view cache, delete stored files under the
        // cache directory, and show the cache_cleared toast.
        ActiveActionConnector.jni_clearCache();
        AppHost.idle();
        assertTrue(web().wasClearCacheCalled());
        assertFalse(stored.exists());
        assertEquals(mActivity.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
    }
}
