/*
 * Hosts a native scene engine and a JsView web page in one activity and switches the screen
 * between them. Native scenes (notice, start_game, debug, adventure, option_menu) report their end
 * through onSceneEnd, which posts web loads to the main-thread handler. The page calls back in
 * through the JS interface methods (startStory, startPurchase, startVideo and others). Those calls
 * start scenes, resource downloads or child activities. The shared flags mIsScenePlaying and
 * mIsWebViewPreLoading decide whether the web view and its progress layer may be shown. Child
 * activity results are stored in onActivityResult and applied in onResume.
 */
package jp.dorravel.novel.jks.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;

import java.util.Date;

import jp.dorravel.common.client.AppResourceLoader;
import jp.dorravel.common.debug.DebugActionEvent;
import jp.dorravel.common.debug.DebugActionReceiver;
import jp.dorravel.common.debug.DebugNotificationEvent;
import jp.dorravel.common.jni.ActiveActionConnector;
import jp.dorravel.common.jni.ActiveActionInterface;
import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.common.jni.SceneConnector;
import jp.dorravel.common.jni.SceneConnectorListener;
import jp.dorravel.common.model.json.DebugSceneJson;
import jp.dorravel.common.model.json.StartGameSceneJson;
import jp.dorravel.common.util.EventHub;
import jp.dorravel.common.webkit.JsObjectActivityInterface;
import jp.dorravel.common.webkit.JsObjectInterface;
import jp.dorravel.common.webkit.JsView;
import jp.dorravel.common.webkit.JsViewClientListener;
import jp.dorravel.framework.maidengine.client.ResourceLoaderListener;
import jp.dorravel.framework.maidengine.client.ResourceLoaderRequest;
import jp.dorravel.framework.maidengine.util.AudioProcessor;
import jp.dorravel.framework.maidengine.util.FormatCheck;
import jp.dorravel.framework.maidengine.util.Storage;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;
import jp.dorravel.lib.payment.common.BasePurchaseActivity;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.novel.jks.R;
import jp.dorravel.novel.jks.app.view.LoadingView;
import jp.dorravel.novel.jks.client.AppResourceLoaderRequestFactoryImpl;
import jp.dorravel.novel.jks.client.ad.FoxClient;
import jp.dorravel.novel.jks.debug.DebugActionReceiverImpl;
import jp.dorravel.novel.jks.payment.AppPaymentPostClientImpl;
import jp.dorravel.novel.jks.payment.AppPaymentRestoreTaskImpl;

public class MainActivity extends AdvertisementSdkActivity implements SceneConnectorListener,
        AudioManager.OnAudioFocusChangeListener, JsObjectActivityInterface, ActiveActionInterface {

    static {
        // The static block runs when the class is initialised, so the native library is loaded
        // before any instance's onCreate runs.
        System.loadLibrary("otome");
    }

    /**
     * Launch modes are read from the KEY_LAUNCH_MODE intent extra. A missing extra or a missing
     * intent gives LAUNCH_MODE_DEFAULT.
     */
    public static final int LAUNCH_MODE_DEFAULT = 0;
    public static final int LAUNCH_MODE_WEBVIEW = 1;

    public static String KEY_LAUNCH_MODE = "mode";

    public static String KEY_WEBVIEW_MODE_URL = "url";

    public static String KEY_CALLBACK_URL = "callback_url";

    /**
     * Path loaded with loadJsViewWithUnHashFragmentedPath after the user confirms a failed-payment
     * dialog.
     */
    public static String JSVIEW_ERROR_PATH = "/error/";

    private static final String ERROR_PAGE_URL = "file:///android_asset/html/error.html";

    /**
     * Preference key that records that the first-launch preload was posted. Once it is true,
     * preloadWebView never posts again for this preferences store.
     */
    private static final String KEY_WEBVIEW_FIRST_PRELOAD = "__.webview_first_preload.#/__native_preload__/";

    /**
     * Uri.getFragment returns the fragment without its '#', so the unprefixed form is what
     * getWebViewPreLoadUrl sets and what isWebViewPreLoadUrl compares against.
     */
    private static final String WEBVIEW_NATIVE_PRELOAD_FRAGMENT_NOPREFIX = "/__native_preload__/";
    private static final String WEBVIEW_NATIVE_PRELOAD_FRAGMENT = "#/__native_preload__/";

    /**
     * Milliseconds between showing the web view and hiding its progress layer.
     */
    private static final int WEBVIEW_SHOW_DELAY = 1000;

    private static final int WEBVIEW_MAX_PROGRESS = 100;

    public static final int REQUEST_CODE_PURCHASE = 1;

    /**
     * Request codes shared by startActivityForResult and the stored-result slot. REQUEST_CODE_NONE
     * marks the slot as empty.
     */
    public static final int REQUEST_CODE_PLAY_VIDEO = 100;

    public static final int REQUEST_CODE_NONE = 200;

    /**
     * Builds an intent that makes onCreate load the given URL directly instead of starting the
     * splash scene.
     */
    public static Intent getWebViewModeIntent(Context context, String url) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(KEY_LAUNCH_MODE, LAUNCH_MODE_WEBVIEW);
        intent.putExtra(KEY_WEBVIEW_MODE_URL, url);
        return intent;
    }

    private int getLaunchMode() {
        Intent intent = getIntent();
        if (intent != null) {
            return intent.getIntExtra(KEY_LAUNCH_MODE, LAUNCH_MODE_DEFAULT);
        } else {
            return LAUNCH_MODE_DEFAULT;
        }
    }

    /**
     * Returns null when the extra is absent. loadJsView then skips its timestamp step and passes
     * null on.
     */
    private String getWebViewModeUrl() {
        Intent intent = getIntent();
        return intent.getStringExtra(KEY_WEBVIEW_MODE_URL);
    }

    /**
     * Created during field initialisation on the thread that builds the activity, so every posted
     * runnable runs on the main looper.
     */
    private Handler mHandler = new Handler();

    private AudioManager mAudioManager;

    private JsView mJsView;

    private LoadingView mJsViewProgressLayer;

    private LoadingView mResourceProgressLayer;

    private DebugActionReceiver mDebugActionReceiver;

    /**
     * Single pending-result slot. A second result arriving before onResume overwrites the first.
     * The field starts at 0, not REQUEST_CODE_NONE, so the first onResume calls
     * updateOnActivityResultUi with code 0 and null data. That matches neither branch, and the
     * slot is then reset.
     */
    private int mOnActivityResultRequestCode;

    private int mOnActivityResultResultCode;

    private Intent mOnActivityResultData;

    /**
     * True while a native scene runs. Set by startSplash, startGameScene and startStory, cleared
     * by onSceneEnd and by the adventure load error. While it is true, showJsView and
     * showJsProgress do nothing.
     */
    private boolean mIsScenePlaying = false;

    /**
     * True while the current page load is the preload URL. It keeps both show helpers from
     * revealing the web view or its progress.
     */
    private boolean mIsWebViewPreLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        // Registers this activity so scene ends are delivered to onSceneEnd.
        SceneConnector.getInstance().setListener(this);

        ActiveActionConnector.initOnCreate(this);

        // Web view mode loads the given URL directly and skips the splash, the notice scene and the
        // first-launch preload, whose later load would cancel and replace the URL. Normal mode
        // starts the splash and the preload; preloadWebView only posts the load, so it runs after
        // onCreate returns.
        switch (getLaunchMode()) {
            case LAUNCH_MODE_WEBVIEW:
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] launch with debug mode.");
                loadJsView(getWebViewModeUrl());
                break;
            default:
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] launch with normal mode.");
                startSplash();
                preloadWebView();
                break;
        }

        // initAudio must run before onStart, because prepareAudio needs mAudioManager.
        initAudio();

        initActionBar();

        // registerDebugActionReceiver first drops any receiver it holds, so a repeated onCreate
        // leaves only one registered.
        registerDebugActionReceiver();
    }

    @Override
    protected void onStart() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onStart");

        super.onStart();
        // Audio focus is requested here and abandoned in onStop, so it is held only while the
        // activity is started.
        prepareAudio();

        // The EventHub registration is paired with the unregistration in onStop, so
        // onEventMainThread receives debug events only while the activity is started.
        registerMainActivityEvent();

        sendDebugActionEvent(true);
    }

    @Override
    protected void onResume() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onResume");
        super.onResume();
        AudioProcessor.resume();
        // onActivityResult is delivered before onResume, so the stored result is applied here,
        // once the activity is back in the foreground and able to show dialogs and load pages.
        popOnActivityResultAction();
    }

    @Override
    protected void onPause() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onPause");
        super.onPause();
        AudioProcessor.pause();
    }

    @Override
    protected void onStop() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onStop");
        super.onStop();
        releaseAudio();

        // The background prefetch is cancelled when the activity leaves the foreground. onStart
        // does not restart it.
        stopBackgroundDownload();

        sendDebugActionEvent(false);

        unregisterMainActivityEvent();
    }

    @Override
    protected void onDestroy() {
        unregisterDebugActionReceiver();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onActivityResult");
        // Only records the result. Handling is deferred to popOnActivityResultAction in onResume.
        pushOnActivityResultAction(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public synchronized void onSceneEnd(final SceneConnector.Scene scene, String params) {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onSceneEnd scene:%s params:%s", scene.toString(), params);

        setScenePlaying(false);

        if (scene.equals(SceneConnector.Scene.start_game) || scene.equals(SceneConnector.Scene.notice)) {
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] start_game_scene end");
            // Parsed on the calling thread before posting, so the runnable captures the
            // already-built object.
            final StartGameSceneJson json = StartGameSceneJson.getGsonBuilder().create().fromJson(params, StartGameSceneJson.class);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadJsView(json.getUrl());
                    closeNoahBanner();
                }
            });
        } else if (scene.equals(SceneConnector.Scene.debug)) {
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] debug scene end.");

            DebugSceneJson json = null;
            // Only JSON input is parsed. For any other params, json stays null and the else branch
            // restarts the start_game scene. For example, params "" leads to
            // startScene(start_game, "{}").
            if (FormatCheck.isJson(params)) {
                json = DebugSceneJson.getGsonBuilder().create().fromJson(params, DebugSceneJson.class);
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] show debug page: %s", json.getUrl());
            }

            if (json != null && json.isDebugWebPageRequest()) {
                final String debugPageUrl = json.getUrl();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadJsView(debugPageUrl);
                    }
                });
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideJsView();
                        SceneConnector.getInstance().startScene(SceneConnector.Scene.start_game, "{}");
                    }
                });
            }

        } else if (scene.equals(SceneConnector.Scene.adventure)) {
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] adventure scene end.");
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] return path : %s", params);
            final String unHashFragmentedPath = params;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cancels the prefetch that requestAdventure started after the adventure
                    // loaded, before returning to the web page.
                    stopBackgroundDownload();
                    loadJsViewWithUnHashFragmentedPath(unHashFragmentedPath);
                }
            });
        } else if (scene.equals(SceneConnector.Scene.option_menu)) {
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] option_menu scene end.");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The option menu scene hid the web view in showOptionMenu. Its end only shows
                    // it again, subject to the preload flag.
                    showJsViewHideProgress();
                }
            });
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Receives debug events through the EventHub registration made in onStart. Actions are ignored
     * while a scene plays, and action strings other than the two shown do nothing.
     */
    public void onEventMainThread(DebugActionEvent event) {
        AppLog.logd(AppLogChannel.DEBUG, "onEventMainThread event: %s", event.getAction());
        if (!isScenePlaying()) {
            if ("jp.dorravel.common.debug.intent.action.APP_DEBUG".equals(event.getAction())) {
                startGameScene();
            } else if ("jp.dorravel.common.debug.intent.action.WEB_DEBUG".equals(event.getAction())) {
                loadJsViewWithUnHashFragmentedPath(AppConfigConnector.getInstance().getUrlFragmentPathDebug());
            }
        }
    }

    @Override
    public void init() {
        setContentView(R.layout.activity_main);
        initLayout(R.id.cocos2dx_glsurfaceview, R.id.cocos2dx_edittext);
        // The listeners added in initJsView read mJsViewProgressLayer. initProgressView assigns
        // it, and it must be set before any page event reaches them.
        initJsView();
        initProgressView();
    }

    private void initJsView() {
        mJsView = findViewById(R.id.jsview);
        // The web view starts hidden. Page load events and the show helpers reveal it later.
        hideJsView();
        mJsView.getJsViewClientListener().addOnPageLoadListener(new JsViewClientListener.PageLoadListener() {

            @Override
            public void onStatusLoadStart(String url) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onStatusLoadStart %s", url);
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] hideJsView & showProgress");
                if (url != null) {
                    // The flag is recomputed on every load start with a non-null URL. A URL with
                    // path "/" and fragment "/__native_preload__/" sets it true, and any other URL
                    // clears it.
                    setWebViewPreLoading(isWebViewPreLoadUrl(Uri.parse(url)));
                }
                // The progress is reset only when the layer is hidden, before it is shown. A load
                // that starts while progress is already showing continues the same bar instead of
                // restarting it.
                if (!mJsViewProgressLayer.isVisible()) {
                    AppLog.logd(AppLogChannel.DEBUG, "[main_activity] resetProgress");
                    mJsViewProgressLayer.resetProgress(WEBVIEW_MAX_PROGRESS);
                }
                // Does nothing while the preload flag is set, so a first-launch preload stays
                // invisible.
                showJsViewShowProgress();
            }

            @Override
            public void onStatusLoadFinish(String url) {
            }

            @Override
            public void onPageLoadStart(String url) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onPageLoadStart %s", url);
            }

            @Override
            public void onPageLoadFinish(String url, JsView jsview) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onPageLoadFinish %s", url);
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] showJsView & hideProgress");
                // Also skipped during preload. Otherwise the view is shown and the progress is
                // hidden after WEBVIEW_SHOW_DELAY.
                showJsViewHideProgress();
                if (url != null) {
                    Uri uri = Uri.parse(url);
                    if (uri.getFragment() != null) {
                        // Known routes (the fragment, which Uri gives without its '#') advance
                        // the web progress bar to fixed steps out of WEBVIEW_MAX_PROGRESS (100):
                        // 10, 20 and 30. Other routes leave it unchanged.
                        if (uri.getFragment().startsWith("/my/")) {
                            mJsViewProgressLayer.updateProgress(10, WEBVIEW_MAX_PROGRESS);
                        } else if (uri.getFragment().startsWith("/tutorials/movie")) {
                            mJsViewProgressLayer.updateProgress(20, WEBVIEW_MAX_PROGRESS);
                        } else if (uri.getFragment().startsWith("/tutorials/intro1")) {
                            mJsViewProgressLayer.updateProgress(30, WEBVIEW_MAX_PROGRESS);
                        }
                    }
                }
            }

            @Override
            public void onPageLoadProgress(String url, JsView jsview, int progress) {
            }
        });

        mJsView.getJsViewClientListener().setOnPageNotFoundListener(new JsViewClientListener.PageNotFoundListener() {
            @Override
            public boolean onPageNotFound(WebView view, int errorCode, String description, String failingUrl) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] page not found error %d %s %s", errorCode, description, failingUrl);
                // Loading the error page starts another load, so onStatusLoadStart fires again for
                // it.
                loadErrorPage();
                return false;
            }
        });
    }

    private void initProgressView() {
        // Both progress layers start hidden. The resource layer is used for story downloads, the
        // web layer for page loads.
        mResourceProgressLayer = findViewById(R.id.progress_layer);
        mResourceProgressLayer.hideProgress();

        mJsViewProgressLayer = findViewById(R.id.web_progress_layer);
        mJsViewProgressLayer.hideProgress();
    }

    private void initActionBar() {
        getSupportActionBar().hide();
    }

    private void initAudio() {
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private void prepareAudio() {
        if (mAudioManager != null) {
            // The result is only logged. A denied request changes nothing else.
            int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] focus gained");
            }
        }
    }

    private void releaseAudio() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(this);
        }
    }

    private void registerDebugActionReceiver() {
        unregisterDebugActionReceiver();
        // The second argument comes from the app_log boolean resource.
        mDebugActionReceiver = new DebugActionReceiverImpl(this, getResources().getBoolean(R.bool.app_log));
        mDebugActionReceiver.registerDebugActionEvent();
    }

    private void unregisterDebugActionReceiver() {
        if (mDebugActionReceiver != null) {
            mDebugActionReceiver.unregisterDebugActionEvent();
            mDebugActionReceiver = null;
        }
    }

    private void sendDebugActionEvent(final boolean show) {
        // Posted 300 ms later. The event carries true from onStart and false from onStop. A
        // runnable posted from onStop still runs after the activity has stopped.
        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        EventHub.getDebugActionReceiver().post(new DebugNotificationEvent(show));
                    }
                }
                , 300L);
    }

    private void registerMainActivityEvent() {
        EventHub.getMainActivity().register(this);
    }

    private void unregisterMainActivityEvent() {
        EventHub.getMainActivity().unregister(this);
    }

    private boolean isScenePlaying() {
        return mIsScenePlaying;
    }

    private void setScenePlaying(boolean playing) {
        mIsScenePlaying = playing;
    }

    /**
     * The flag is written with commit, synchronously, before the load is posted. The preload
     * therefore never repeats, even if the first load does not finish.
     */
    private void preloadWebView() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        if (!pref.getBoolean(KEY_WEBVIEW_FIRST_PRELOAD, false)) {
            pref.edit().putBoolean(KEY_WEBVIEW_FIRST_PRELOAD, true).commit();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadJsView(getWebViewPreLoadUrl());
                }
            });
        }
    }

    private void setWebViewPreLoading(boolean on) {
        mIsWebViewPreLoading = on;
    }

    private boolean isWebViewPreLoading() {
        return mIsWebViewPreLoading;
    }

    /**
     * True when the path is null or "/" and the fragment is exactly "/__native_preload__/". For
     * example, path "/" with that fragment gives true, and path "/my" gives false.
     */
    private boolean isWebViewPreLoadUrl(Uri uri) {
        return (uri.getPath() == null || "/".equals(uri.getPath()))
                && WEBVIEW_NATIVE_PRELOAD_FRAGMENT_NOPREFIX.equals(uri.getFragment());
    }

    /**
     * Decides whether loadJsView may add a timestamp. Inside the first branch the path is neither
     * null, empty nor "/", so isWebViewPreLoadUrl is false there. The result is therefore true
     * exactly when the URL is non-null and its path is null, empty or "/". A site root gives true,
     * and ".../page" gives false.
     */
    private boolean isWebViewTimestampUrl(String url) {
        boolean result = false;
        if (url == null) {
            result = false;
        } else {
            Uri uri = Uri.parse(url);
            if (uri.getPath() != null && !"".equals(uri.getPath()) && !"/".equals(uri.getPath())) {
                if (isWebViewPreLoadUrl(uri)) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Keeps the scheme, host and query of the configured site URL, replaces the path with "/", and
     * sets the raw fragment. For example, a site URL with path "/app" becomes path "/" with
     * fragment "/__native_preload__/".
     */
    private String getWebViewPreLoadUrl() {
        Uri.Builder builder = Uri.parse(AppConfigConnector.getInstance().getSiteUrl()).buildUpon();
        builder.path("/");
        builder.encodedFragment(WEBVIEW_NATIVE_PRELOAD_FRAGMENT_NOPREFIX);
        String url = builder.toString();
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] webview preload url : %s", url);
        return url;
    }

    /**
     * Used when a downloaded story hands the screen to the native scene: the web view and both
     * progress layers are hidden.
     */
    private void showSceneHideProgress() {
        hideJsView();
        hideJsProgress();
        hideResourceProgress();
    }

    /**
     * Used while a story's resources download: the web view is hidden and the resource progress is
     * shown in its place.
     */
    private void hideSceneShowProgress() {
        hideJsView();
        hideJsProgress();
        showResourceProgress();
    }

    /**
     * Shows the page at once but removes the web progress layer only after 1000 ms, so the layer
     * covers the page briefly. showJsView is also gated by mIsScenePlaying, but the delayed hide
     * always runs.
     */
    private void showJsViewHideProgress() {
        if (isWebViewPreLoading()) {
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] prevent ShowJsViewHideProgress cause PreLoading WebView");
        } else {
            showJsView();
            mHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            hideJsProgress();
                        }
                    }
                    , WEBVIEW_SHOW_DELAY);
        }
    }

    private void showJsViewShowProgress() {
        if (isWebViewPreLoading()) {
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] prevent ShowJsViewShowProgress cause PreLoading WebView");
        } else {
            showJsView();
            showJsProgress();
        }
    }

    /**
     * A page that finishes loading while a scene plays stays hidden until a later show call.
     */
    private void showJsView() {
        if (mJsView != null && !isScenePlaying()) {
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] showJsView");
            mJsView.setVisibility(View.VISIBLE);
        }
    }

    private void hideJsView() {
        if (mJsView != null) {
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] hideJsView");
            mJsView.setVisibility(View.GONE);
        }
    }

    private void showJsProgress() {
        if (!isScenePlaying()) {
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] showJsProgress");
            mJsViewProgressLayer.showProgress();
        }
    }

    private void hideJsProgress() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] hideJsProgress");
        mJsViewProgressLayer.hideProgress();
    }

    private void showResourceProgress() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] showResourceProgress");
        mResourceProgressLayer.showProgress();
    }

    private void hideResourceProgress() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] hideResourceProgress");
        mResourceProgressLayer.hideProgress();
    }

    /**
     * Appends "__t" with the current epoch milliseconds to URLs whose path is null, empty or "/"
     * and that have no fragment, so each such load uses a distinct URL. For example, a bare site
     * root becomes root?__t=<millis>. The preload URL (it has a fragment) and the file asset error
     * page (path "/android_asset/html/error.html") are loaded unchanged.
     */
    private void loadJsView(final String url) {
        String loadUrl = url;
        if (loadUrl != null) {
            Uri uri = Uri.parse(loadUrl);
            if (isWebViewTimestampUrl(loadUrl) && uri.getFragment() == null) {
                Uri.Builder builder = uri.buildUpon();
                builder.appendQueryParameter("__t", String.valueOf((new Date()).getTime()));
                loadUrl = builder.build().toString();
            }
        }
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] loadJsView : %s", loadUrl);
        mJsView.loadUrl(loadUrl);
    }

    private void loadJsViewWithUnHashFragmentedPath(String unhashpath) {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] loadJsViewWithUnHashFragmentedPath : %s", unhashpath);
        mJsView.loadUnHashFragmentedPath(unhashpath);
    }

    /**
     * Any exception thrown while starting the error page load is logged and swallowed.
     */
    private void loadErrorPage() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] loadErrorPage");
        try {
            loadJsView(ERROR_PAGE_URL);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logd(AppLogChannel.ERROR, "[main_activity] failed to open error page.");
        }
    }

    @Override
    public void showOptionMenu() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] showOptionMenu");
        hideJsView();
        SceneConnector.getInstance().startScene(SceneConnector.Scene.option_menu, "");
    }

    private void pushOnActivityResultAction(int requestCode, int resultCode, Intent data) {
        mOnActivityResultRequestCode = requestCode;
        mOnActivityResultResultCode = resultCode;
        mOnActivityResultData = data;
    }

    /**
     * Runs only when a result is pending, then resets the slot to REQUEST_CODE_NONE, RESULT_OK and
     * null so it is applied once.
     */
    private void popOnActivityResultAction() {
        if (mOnActivityResultRequestCode != REQUEST_CODE_NONE) {
            updateOnActivityResultUi(mOnActivityResultRequestCode, mOnActivityResultResultCode, mOnActivityResultData);
            mOnActivityResultRequestCode = REQUEST_CODE_NONE;
            mOnActivityResultResultCode = Activity.RESULT_OK;
            mOnActivityResultData = null;
        }
    }

    private void updateOnActivityResultUi(int requestCode, int resultCode, Intent data) {
        // A purchase result needs non-null data with a "bundle" extra. A missing bundle is logged
        // and nothing else runs. Result codes other than the three listed are ignored.
        if (data != null && requestCode == REQUEST_CODE_PURCHASE) {
            Bundle bundle = data.getBundleExtra("bundle");
            if (bundle == null) {
                AppLog.logd(AppLogChannel.ERROR, "[main_activity] Purchase bundle is null");
                return;
            }
            switch (resultCode) {
                case Activity.RESULT_CANCELED:
                    showPaymentCancel();
                    break;
                // The error case's "error" string is only logged.
                case BasePurchaseActivity.RESULT_FAILED:
                    final String error = bundle.getString("error");
                    AppLog.logd(AppLogChannel.ERROR, "[payment] error: " + error);

                    showPaymentError();
                    break;
                case Activity.RESULT_OK:
                    final String callback_url = bundle.getString(KEY_CALLBACK_URL);
                    showPaymentSuccess(callback_url);
                    FoxClient client = getFoxClient();
                    // getFoxClient can return null here, and then the purchase report is skipped.
                    if (client != null) {
                        client.sendPurchaseData();
                    }
                    break;
                default:
                    break;
            }
        }
        // For a video result, null data loads the error page. Otherwise the KEY_CALLBACK_URL extra
        // of the returned intent is loaded as a path without a hash.
        if (requestCode == REQUEST_CODE_PLAY_VIDEO) {
            if (data != null) {
                String callback_url = data.getStringExtra(KEY_CALLBACK_URL);
                loadJsViewWithUnHashFragmentedPath(callback_url);
            } else {
                loadJsView(ERROR_PAGE_URL);
            }
        }
    }

    /**
     * The callback path is loaded only after the user presses OK.
     */
    private void showPaymentSuccess(final String callback_url) {
        showPaymentResultDialog(
                getString(R.string.payment_dialog_message_success),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loadJsViewWithUnHashFragmentedPath(callback_url);
                        dialogInterface.dismiss();
                    }
                }
        );
    }

    private void showPaymentError() {
        showPaymentResultDialog(
                getString(R.string.payment_dialog_message_failure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        loadJsViewWithUnHashFragmentedPath(JSVIEW_ERROR_PATH);
                        dialogInterface.dismiss();
                    }
                }
        );
    }

    /**
     * Passing a null listener gives the default OK button, which only dismisses.
     */
    private void showPaymentCancel() {
        showPaymentResultDialog(
                getString(R.string.payment_dialog_message_cancel),
                null);
    }

    private void showPaymentResultDialog(String message, DialogInterface.OnClickListener listener) {
        String dialogTitle = getString(R.string.payment_dialog_title);
        showConfirmDialog(dialogTitle, message, listener);
    }

    /**
     * Null title or message is simply left unset. Every dialog has exactly one positive "OK"
     * button.
     */
    private void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (listener != null) {
            builder.setPositiveButton("OK", listener);
        } else {
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (title != null) {
            builder.setTitle(title);
        }
        builder.show();
    }

    /**
     * The flag is set before the view is hidden, so a page load that finishes meanwhile cannot
     * show it. The notice scene's end later loads the URL from its params. The payment restore
     * task runs alongside the scene.
     */
    public void startSplash() {
        setScenePlaying(true);
        hideJsView();
        SceneConnector.getInstance().startScene(SceneConnector.Scene.notice, "{}");

        AppPaymentRestoreTaskImpl task = new AppPaymentRestoreTaskImpl(getApplicationContext());
        task.run(this);
    }

    @Override
    public void startGameScene() {
        setScenePlaying(true);
        hideJsView();
        SceneConnector.getInstance().startScene(SceneConnector.Scene.start_game, "{}");
    }

    @Override
    public void startStory(final String storyId, final String callbackUrl) {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] startStory : %s %s", storyId, callbackUrl);
        setScenePlaying(true);
        mResourceProgressLayer.resetProgressWithInitialMax();
        hideSceneShowProgress();

        stopBackgroundDownload();
        AppConfigConnector.getInstance().setStoryId(storyId);

        final String storyResourceZipPath = String.format("Application/story/%s.zip", storyId);
        if (Storage.isExistAsset(getContext(), storyResourceZipPath)) {
            AppLog.logd(AppLogChannel.DEBUG, "[main_activity] pre-install Resource Exist %s", storyResourceZipPath);
            int preInstallStaticCacheVersion = getResources().getInteger(R.integer.preinstall_static_cache_version);
            Storage.expandPreInstallResourceZipPack(getContext(), storyResourceZipPath, AppConfigConnector.getInstance().getZipFilePassword(), preInstallStaticCacheVersion, new Storage.CallbackWithResult() {
                @Override
                public void onFinish(boolean success) {
                    AppLog.logd(AppLogChannel.DEBUG, "[main_activity] pre-install expand success? %b", success);
                    requestAdventure(storyId, callbackUrl);
                }
            });
        } else {
            requestAdventure(storyId, callbackUrl);
        }
    }

    private void requestAdventure(final String storyId, final String callbackUrl) {
        // Uses the story id stored in AppConfigConnector by startStory, not the storyId parameter.
        final ResourceLoaderRequest request = new AppResourceLoaderRequestFactoryImpl().createForAdventure(getContext(), AppConfigConnector.getInstance().getStoryId());
        AppResourceLoader loader = AppResourceLoader.getInstance(getApplicationContext());
        loader.requestAdventure(request, new ResourceLoaderListener() {
            @Override
            public void onSuccess(String url) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onResponse");
                showSceneHideProgress();
                AudioProcessor.stopBgm();
                SceneConnector.getInstance().startScene(SceneConnector.Scene.adventure, callbackUrl);
                startBackgroundDownload(request, storyId);
            }

            @Override
            public void onError(String errorUrl) {
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] onErrorResponse");
                // Clears the scene flag so the error page loaded next can be shown.
                setScenePlaying(false);
                hideResourceProgress();
                Toast.makeText(MainActivity.this, getString(R.string.network_loading_fail), Toast.LENGTH_SHORT).show();
                loadErrorPage();
            }

            @Override
            public void onProgress(int count, int max) {
                mResourceProgressLayer.updateProgress(count, max);
                AppLog.logd(AppLogChannel.DEBUG, "[main_activity] view loading.. %d/%d", count, max);
            }
        });

        // start is called after the request and listener are registered.
        loader.start();
    }

    /**
     * Uses a separate background loader instance. It is cancelled by stopBackgroundDownload in
     * onStop, in startStory and when the adventure scene ends.
     */
    public void startBackgroundDownload(final ResourceLoaderRequest request, final String storyId) {
        AppResourceLoader bgClient = AppResourceLoader.getBackgroundInstance(getApplicationContext());
        bgClient.requestPrefetchResourceFromJsonFile(request, storyId);
        bgClient.start();
    }

    public void stopBackgroundDownload() {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] stopBackgroundDownload");
        AppResourceLoader.getBackgroundInstance(getApplicationContext()).cancelAll();
    }

    @Override
    public void startPurchase(PurchaseType type, String product_id, String callback_url) {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] startPurchase");
        String inAppUrl = AppConfigConnector.getInstance().getPurchasePostUrl();
        String subscribeUrl = AppConfigConnector.getInstance().getSubscribePostUrl();
        Bundle args = PurchaseActivity.getPurchaseBundle(type, product_id, inAppUrl, subscribeUrl);
        args.putString(KEY_CALLBACK_URL, callback_url);
        Intent intent = PurchaseActivity.getPurchaseIntent(this, PurchaseActivity.class, args);
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] product_id : %s", product_id);
        startActivityForResult(intent, REQUEST_CODE_PURCHASE);
    }

    @Override
    public void startPurchaseDummy(final String urlBase, final String urlPath, final String product_id, final String callback_url) {
        AppLog.logd(AppLogChannel.DEBUG, "[main_activity] startPurchaseDummy");
        AppPaymentPostClientImpl client = new AppPaymentPostClientImpl(getContext(), null, null);
        client.postDummyRequest(urlBase, urlPath, product_id, callback_url, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                AppLog.logd(AppLogChannel.PAYMENT, "[main_activity] posted success");
                showPaymentSuccess(callback_url);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                AppLog.loge(AppLogChannel.PAYMENT, "[main_activity] posted error: %d", volleyError != null && volleyError.networkResponse != null ? volleyError.networkResponse.statusCode : -1);
                showPaymentError();
            }
        });
    }

    @Override
    public void startVideo(String fileName, String callback_url) {
        AppLog.logd(AppLogChannel.DEBUG, "[media_player] in startVideo");
        String storyId = AppConfigConnector.getInstance().getFirstStoryId();
        Intent intent = AssetVideoPlayerActivity.getIntentForAssetVideoPlayerActivity(AssetVideoPlayerActivity.class, REQUEST_CODE_PLAY_VIDEO, this, fileName, callback_url, storyId);
        if (Storage.isExistAsset(getApplicationContext(), fileName)) {
            startActivityForResult(intent, REQUEST_CODE_PLAY_VIDEO);
        } else {
            pushOnActivityResultAction(REQUEST_CODE_PLAY_VIDEO, Activity.RESULT_OK, intent);
            popOnActivityResultAction();
        }
    }

    @Override
    public void clearCache() {
        JsObjectInterface object = mJsView.getJsObject();
        object.clearCache();
        object.clearResource();
    }
}
