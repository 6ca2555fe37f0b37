/*
 * Exercises AppJsObject through the page's native requests, which Page.request sends to
 * MainActivity's jsview. Each path is checked by its reply body and by what it leaves in
 * Robolectric's shadows: stored settings, cleared caches, loaded URLs, started intents, toasts,
 * media players, alarms and the current scene. setUp gives each test a prepared app and a launched
 * activity. launch can be called again mid-test to replace the activity, so values that must
 * survive a relaunch can be checked. Helpers install intent handlers and record the media players
 * the app creates. Some paths wait out an interval that starts with the bridge object, so those
 * tests first move the clock with AppHost.settle.
 */
package jp.dorravel.novel.jks.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.widget.TextView;
import android.os.Build;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.dorravel.common.app.view.ConversationToast;
import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.common.webkit.JsObject;
import jp.dorravel.common.webkit.JsView;
import jp.dorravel.common.webkit.response.JsonResponseFactory;
import jp.dorravel.lib.payment.v3.Security;
import jp.dorravel.novel.jks.AppHost;
import jp.dorravel.novel.jks.R;
import jp.dorravel.novel.jks.app.activity.AssetVideoPlayerActivity;
import jp.dorravel.novel.jks.app.activity.MainActivity;
import jp.dorravel.novel.jks.app.activity.PurchaseActivity;
import stubs.jni.ShadowSceneConnector;

/** The page's /native/ calls, as MainActivity's own jsview receives them. */
@RunWith(RobolectricTestRunner.class)
public class AppJsObjectTest {

    private Application mApp;
    /**
     * Replaced by each launch; tearDown destroys whichever controller is current.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * request always sends through this view, so it is looked up again after each launch.
     */
    private AppJsView mJsView;

    @Before
    public void setUp() {
        mApp = AppHost.prepare();
        launch();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    /** Starts MainActivity anew, closing the one before as leaving the app does. */
    private void launch() {
        // The earlier activity is destroyed before the new one starts, so one MainActivity is live
        // at a time.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mController = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        mActivity = mController.get();
        mJsView = mActivity.findViewById(R.id.jsview);
    }

    private String request(String pathAndQuery) {
        // Returns the reply body as Page.request gives it, which can be null, as the
        // wrong-argument test shows.
        return Page.request(mJsView, pathAndQuery);
    }

    @Test
    public void settingsStoreKeepsWhatThePageSets() {
        // An unset key reads as empty, and set itself answers with an empty body.
        assertEquals("", request("get?key=volume"));
        assertEquals("", request("set?key=volume&value=0.5"));
        assertEquals("0.5", request("get?key=volume"));
        // The value is kept in the app config under the key prefixed with "_.js_object.".
        assertEquals("0.5", AppConfigConnector.getInstance().getString("_.js_object.volume", null));
        // Encoded so the ampersand and the non-ASCII text arrive as one value instead of splitting
        // the query.
        request("set?key=name&value=" + Uri.encode("メグ & Co"));
        assertEquals("メグ & Co", request("get?key=name"));
    }

    @Test
    public void readsAnswerInTheBody() throws Exception {
        assertEquals("5", request("get_api_version"));
        JSONObject app = new JSONObject(request("get_app_info"));
        assertEquals("jp.dorravel.novel.jks", app.getString("package_name"));
        // The app info carries the package name, the version code and build fields; get_build_info
        // reports the same device model.
        assertEquals(30, app.getInt("version_code"));
        assertEquals(Build.VERSION.SDK_INT, app.getJSONObject("build").getInt("sdk_int"));
        assertEquals(Build.MODEL, new JSONObject(request("get_build_info")).getString("model"));

        String uuid = request("get_uuid");
        JSONObject auth = new JSONObject(request("get_auth_info"));
        assertEquals(uuid, auth.getString("uuid"));
        // The encrypted auth info decrypts, with the default IV, to the same uuid and device id as
        // the plain auth info.
        JSONObject decrypted = new JSONObject(Security.getDecryptData(mApp, Security.DEFAULT_ENCRYPT_IVPARAMTER,
                request("get_encrypt_auth_info")));
        assertEquals(uuid, decrypted.getString("uuid"));
        assertEquals(auth.getString("device_id"), decrypted.getString("device_id"));
        assertEquals(uuid, request("get_uuid"));
        // Relaunching must not change the uuid, and a bridge object made directly returns the same
        // one.
        launch();
        assertEquals(uuid, request("get_uuid"));
        assertEquals(uuid, new AppJsObject(mActivity, mJsView).getUUID());

        // The push token is read from regId in the com.google.android.gcm preferences file, and
        // reads as empty until it is written there.
        assertEquals("", request("get_push_token"));
        mApp.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).edit().putString("regId", "reg-1").commit();
        assertEquals("reg-1", request("get_push_token"));
    }

    @Test
    public void cachePathsClearTheWebCacheAndStoredResources() throws Exception {
        // A file under the cache directory's static folder, where stored resources are kept.
        File stored = new File(mApp.getCacheDir(), "static/1/story/ep1/bg.png");
        stored.getParentFile().mkdirs();
        assertTrue(stored.createNewFile());

        request("clear_cache");
        assertTrue(shadowOf(mJsView).didClearCacheIncludeDiskFiles());
        // clear_cache clears only the web view's cache, disk files included, and leaves stored
        // resources in place.
        assertTrue(stored.exists());

        request("clear_resource");
        // clear_resource deletes the stored files and confirms this with a toast.
        assertFalse(stored.exists());
        assertEquals(mApp.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigationPaths() {
        final String base = mJsView.getUrl();
        // p=my leaves the URL unchanged, while p=/story/list/ loads the site with that path after
        // "/#".
        request("reload?p=my");
        assertEquals(base, mJsView.getUrl());
        request("reload?p=/story/list/");
        // Loading is asynchronous, so the URL is polled.
        assertTrue(AppHost.waitFor(() -> (AppHost.SITE + "/#/story/list/").equals(mJsView.getUrl())));

        assertFalse(mActivity.isFinishing());
        request("exit");
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void otherAppsOpenThroughIntents() {
        ShadowActivity activity = shadowOf(mActivity);
        request("go_platform_store");
        Intent store = activity.getNextStartedActivity();
        // The store path opens the market details page for the app's own package.
        assertEquals("market://details?id=jp.dorravel.novel.jks", store.getDataString());
        request("launch_external_browser?url=" + Uri.encode("https://example.com/news?id=3"));
        assertEquals("https://example.com/news?id=3", activity.getNextStartedActivity().getDataString());

        // From here an intent that no installed app takes fails as on a phone.
        shadowOf(mApp).checkActivities(true);
        String app = "jksfan://open/ep1";
        String market = "market://details?id=jp.example.fan";
        String launch = "launch_app?app_url=" + Uri.encode(app) + "&store_url=" + Uri.encode(market);
        // Only the store URL has a handler, so launch_app opens the store; once the app URL is
        // handled too, the app URL is opened instead.
        installHandler(market, Intent.CATEGORY_BROWSABLE);
        request(launch);
        assertEquals(market, activity.getNextStartedActivity().getDataString());
        installHandler(app, Intent.CATEGORY_BROWSABLE);
        request(launch);
        assertEquals(app, activity.getNextStartedActivity().getDataString());

        request("share_twitter?message=" + Uri.encode("Hi & bye"));
        // Without a handler the share starts nothing and shows a not-found toast instead.
        assertNull(activity.getNextStartedActivity());
        assertEquals("Twitterが見つかりません。", ShadowToast.getTextOfLatestToast());
        request("share_line?message=" + Uri.encode("hi"));
        assertEquals("LINEが見つかりません。", ShadowToast.getTextOfLatestToast());
        // The message goes into the tweet intent's text parameter form-encoded: the space as + and
        // the ampersand as %26.
        String tweet = "https://twitter.com/intent/tweet?text=Hi+%26+bye";
        installHandler(tweet, null);
        installHandler("line://msg/text/hi", null);
        request("share_twitter?message=" + Uri.encode("Hi & bye"));
        assertEquals(tweet, activity.getNextStartedActivity().getDataString());
        // The message is sent unencoded here; "hi" needs no escaping, so the LINE URL is the same
        // as before.
        request("share_line?message=hi");
        assertEquals("line://msg/text/hi", activity.getNextStartedActivity().getDataString());
    }

    /** Installs an app that takes the VIEW intent of the URL. */
    private void installHandler(String url, String category) {
        // The VIEW intent must match what the app builds, category included, for the package
        // manager to resolve it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (category != null) {
            intent.addCategory(category);
        }
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "jp.example.handler";
        info.activityInfo.name = "jp.example.handler.Main";
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Records the media players the app makes from here on. */
    private List<ShadowMediaPlayer> recordPlayers() {
        final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
        // Replaces any earlier create listener, so only players made after this call are recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        return players;
    }

    @Test
    public void soundPathsPlayTheirPlaceholderAssets() throws Exception {
        List<ShadowMediaPlayer> players = recordPlayers();
        // An asset's descriptor names it by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Each page request is paired with the sound asset it must play, a path under
        // Application/sound/ with an .ogg extension.
        String[][] names = {
                {"play_voice?character=ray", "voice/18010101132"}, {"play_voice?character=megumi", "voice/18020201413"},
                {"play_voice?character=aina", "voice/18010301475"}, {"play_voice?character=kaori", "voice/18040401587"},
                {"play_voice?character=serika", "voice/18050501312"}, {"play_se?sound=btn_click", "se/se-system-button"},
                {"play_se?sound=btn_close", "se/se-system-close"}, {"play_se?sound=gachaget", "se/se-system-gachaget"},
                {"play_se?sound=bonus", "se/se-system-bonus"}, {"play_bgm?bgm=main", "bgm/splash/15_01"}};
        ShadowMediaPlayer played = null;
        for (String[] name : names) {
            request(name[0]);
            AssetFileDescriptor asset = mApp.getAssets().openFd("Application/sound/" + name[1] + ".ogg");
            // The expected source is named exactly as the transform names the asset's descriptor,
            // so an equal data source means that asset was loaded.
            DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
            played = null;
            // The last recorded player with that source is kept, so the newest matching player is
            // the one checked.
            for (ShadowMediaPlayer player : players) {
                played = source.equals(player.getDataSource()) ? player : played;
            }
            final ShadowMediaPlayer player = played;
            // The request doubles as the assertion message, so a failure names the path that
            // didn't start its sound.
            assertTrue(name[0], player != null && AppHost.waitFor(() -> player.getState() == ShadowMediaPlayer.State.STARTED));
        }
        int count = players.size();
        // Names the app doesn't know, including Ray with a capital R, create no player, and the
        // last BGM keeps playing.
        request("play_voice?character=Ray");
        request("play_se?sound=click");
        request("play_bgm?bgm=title");
        assertEquals(count, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());

        // stop_bgm ends the BGM player, which is the last player the loop found.
        request("stop_bgm");
        assertEquals(ShadowMediaPlayer.State.END, played.getState());
    }

    @Test
    public void messagesShowOneConversationToastPerInterval() {
        // The interval starts when the page's bridge object is made, with the activity.
        AppHost.settle(ConversationToast.TOAST_WAIT_TIME);
        int shown = ShadowToast.shownToastCount();
        request("toast?message=" + Uri.encode("おはよう"));
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        assertEquals("おはよう", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // Within the interval, neither a second toast nor speak shows anything.
        request("toast?message=again");
        request("speak?message=hello&voice=v01");
        assertEquals(shown + 1, ShadowToast.shownToastCount());

        AppHost.settle(ConversationToast.TOAST_WAIT_TIME);
        List<ShadowMediaPlayer> players = recordPlayers();
        // v99 has no voice asset, so no player is made, but the message is still shown.
        request("speak?message=hello&voice=v99");
        assertTrue("no such voice asset", players.isEmpty());
        assertEquals(shown + 2, ShadowToast.shownToastCount());
        assertEquals("hello", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void speakPlaysItsVoiceWithTheToast() {
        AppHost.settle(ConversationToast.TOAST_WAIT_TIME);
        int shown = ShadowToast.shownToastCount();
        List<ShadowMediaPlayer> players = recordPlayers();
        request("speak?message=hello&voice=v01");
        assertEquals(shown + 1, ShadowToast.shownToastCount());
        // After the interval, speak shows its toast and makes one player for the voice, which then
        // starts.
        assertEquals(1, players.size());
        assertTrue(AppHost.waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.STARTED));
    }

    @Test
    public void moviePlaysAnExistingAssetOrLoadsTheReturnPathAtOnce() {
        ShadowActivity activity = shadowOf(mActivity);
        // An existing movie asset starts the video player for a result, with the file path built
        // from v and the return path passed as callback_url.
        request("play_movie?v=sample&ret=" + Uri.encode("/tutorials/movie/"));
        ShadowActivity.IntentForResult player = activity.getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_CODE_PLAY_VIDEO, player.requestCode);
        assertEquals(AssetVideoPlayerActivity.class.getName(), player.intent.getComponent().getClassName());
        assertEquals("Application/video/sample.mp4", player.intent.getStringExtra("file_name"));
        assertEquals("/tutorials/movie/", player.intent.getStringExtra("callback_url"));
        // The player answers with the callback path; the activity loads it once in front again.
        mController.pause();
        // The result arrives while the activity is paused, as it would while the player was in
        // front.
        activity.receiveResult(player.intent, MainActivity.REQUEST_CODE_PLAY_VIDEO,
                new Intent().putExtra("callback_url", "/tutorials/movie/"));
        mController.resume();
        assertTrue(AppHost.waitFor(() -> (AppHost.SITE + "/#/tutorials/movie/").equals(mJsView.getUrl())));

        request("play_movie?v=opening&ret=" + Uri.encode("/tutorials/intro1/"));
        // opening has no movie asset, so no player starts and the return path loads straight away.
        assertNull(activity.getNextStartedActivityForResult());
        assertTrue(AppHost.waitFor(() -> (AppHost.SITE + "/#/tutorials/intro1/").equals(mJsView.getUrl())));
    }

    @Test
    public void paymentPathsStartThePurchaseButNotTwiceWithinTheWait() {
        // Purchases wait out the payment interval, which starts with the bridge object.
        ShadowActivity activity = shadowOf(mActivity);
        // Moving past the payment wait lets the first purchase through.
        AppHost.settle(JsObject.PAYMENT_WAIT_TIME);
        request("purchase?product_id=jp.dorravel.novel.jks.item.credit.6&callback_url=" + Uri.encode("/shop/done/"));
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_CODE_PURCHASE, started.requestCode);
        assertEquals(PurchaseActivity.class.getName(), started.intent.getComponent().getClassName());
        request("subscribe?product_id=jp.dorravel.novel.jks.item.subscription.gold&callback_url=/shop/done/");
        // A subscribe right after the purchase falls within the wait, so nothing starts.
        assertNull(activity.getNextStartedActivityForResult());
    }

    @Test
    public void unknownPathsAndWrongArgumentsAreCaught() {
        assertEquals("", request("no_such_call?a=1"));
        // get with an extra value answers null. set without a value answers empty, and so does a
        // non-numeric second, which also schedules no alarm.
        assertNull(request("get?key=a&value=b"));
        assertEquals("", request("set?key=only"));
        assertEquals("", request("local_notification?second=soon&message=hi"));
        assertEquals(0, shadowOf((android.app.AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        // go_top ignores the extra argument and moves the scene connector to notice.
        assertEquals("", request("go_top?extra=1"));
        assertEquals("notice", ShadowSceneConnector.lastScene());
        // The client returns null for the site's JSON, which leaves that request to the web view.
        assertNull(mJsView.getJsViewClient().shouldInterceptRequest(mJsView, AppHost.SITE + "/my/index.json"));
    }

    @Test
    public void onlyTheSitesPagesReachTheViewsNativeMethods() {
        request("set?key=volume&value=0.5");
        assertEquals("0.5", request("get?key=volume"));
        // The same path on another site answers empty, so only the site's own pages reach the
        // native methods.
        assertEquals("", request("https://example.com/native/get?key=volume"));
        // A view with no JS object of its own has no native method.
        assertEquals("", Page.request(new JsView(mActivity), "get?key=volume"));
        // Native replies are served as application/json.
        assertEquals("application/json", new JsonResponseFactory().createResponse("/native/get").getMimeType());
    }
}
