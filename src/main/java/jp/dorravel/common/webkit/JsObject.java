/*
 * Native side of the bridge for page script: each public method tagged with NativeCallInterface is
 * reached under its uriPath. Some calls act locally (key–value storage, cache clearing, audio,
 * toasts and intents). Screen changes, alarms and purchases are handed to the
 * JsObjectActivityInterface from the subclass. Subclasses also supply asset paths, string resource
 * ids, the SKU list task and the toast factory. The four purchase and subscribe entry points share
 * one time guard.
 */
package jp.dorravel.common.webkit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.dorravel.common.app.view.ConversationToastFactory;
import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.common.media.WebVoice;
import jp.dorravel.common.model.info.ErrorInfo;
import jp.dorravel.common.util.ChatteringPreventer;
import jp.dorravel.framework.maidengine.model.info.AppInfo;
import jp.dorravel.framework.maidengine.model.info.AuthInfo;
import jp.dorravel.framework.maidengine.model.info.BuildInfo;
import jp.dorravel.framework.maidengine.util.AudioProcessor;
import jp.dorravel.framework.maidengine.util.Storage;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;
import jp.dorravel.framework.maidengine.util.log.LogChannel;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.SkuInfo;
import jp.dorravel.lib.payment.v3.task.SkuListTask;

/**
 * WebView の JavaScript から呼び出されるネイティブ機能
 * 各機能は NativeCallInterface の uriPath で呼び出される。
 * 引数・戻り値は String のみ。
 */
@LogChannel(channel = AppLogChannel.JAVASCRIPT)
public abstract class JsObject implements JsObjectInterface {
    /**
     * Puts bridge keys under their own prefix in the config store: key "score" is stored as
     * "_.js_object.score".
     */
    private static final String GETSET_KEY_FORMAT = "_.js_object.%s";

    /**
     * Reported to page script as a decimal string by getApiVersion.
     */
    public static final int NATIVE_API_VERSION = 5;

    private Activity mActivity;
    private JsView mJsView;
    private SkuListTask mSkuListTask;
    /**
     * Shared by purchase, purchaseDummy, subscribe and subscribeDummy, so an accepted call to any
     * of them blocks all four for PAYMENT_WAIT_TIME.
     */
    private ChatteringPreventer mPaymentPreventer;
    /**
     * Milliseconds between accepted payment starts; because the guard starts timing when init
     * builds it, payment calls in the first 3000 ms after init are refused too.
     */
    public static final long PAYMENT_WAIT_TIME = 3000;

    private ConversationToastFactory mToastFactory;
    private WebVoice mWebVoice;

    /**
     * コンストラクタ
     * @param activity Activityインスタンス
     * @param jsView JsViewインスタンス
     */
    public JsObject(Activity activity, JsView jsView) {
        mActivity = activity;
        mJsView = jsView;

        // init runs inside this constructor, before any subclass constructor body, so the abstract
        // factories it calls cannot rely on subclass fields set in that body.
        init();
    }

    /**
     *
     * 初期化
     */
    public void init() {
        // Calling init again replaces the SKU task, restarts the payment guard and builds a new
        // voice lookup and toast factory.
        mSkuListTask = createAndUpdateSkuListTask(getContext());
        mPaymentPreventer = new ChatteringPreventer(PAYMENT_WAIT_TIME);
        mWebVoice = new WebVoice(getContext());
        mToastFactory = createConversationToastFactory();
    }

    /**
     * Shows a toast from a string resource; clearResource uses it to confirm the clear.
     */
    protected void toast(int res_id, int lenght) {
        Toast.makeText(getContext(), res_id, lenght).show();
    }

    @NativeCallInterface(uriPath = "/native/clear_cache")
    public void clearCache() {
        // With no view, clearing is skipped silently.
        if( mJsView != null ) {
            mJsView.clearCache( true );
        }
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/clear_resource")
    public void clearResource() {
        Storage.clearCache(getContext());
        toast(getCacheClearedId(), Toast.LENGTH_SHORT);
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/exit")
    public void exit() {
        mActivity.finish();
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get")
    public String get(String key) {
        String innerKey = String.format(GETSET_KEY_FORMAT, key);
        // A key never set reads back as the empty string rather than null, so script cannot tell
        // an unset key from one set to "".
        return AppConfigConnector.getInstance().getString( innerKey, "" );
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_api_version")
    public String getApiVersion() {
        return String.valueOf( NATIVE_API_VERSION );
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_app_info")
    public String getAppInfo() {
        AppInfo appInfo = new AppInfo(getContext());
        return appInfo.toJson();
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_encrypt_auth_info")
    public String getEncryptAuthInfo() {
        AuthInfo authInfo = AuthInfo.getInstance(getContext());
        return authInfo.toEncryptedJson();
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_price")
    public String getPrice(String product_id) {
        // Holds this object's monitor during the lookup; the price is null when the task has no
        // info for the id.
        synchronized(this) {
            SkuInfo info = mSkuListTask.getSkuInfo(product_id);
            String price = null;
            if (info != null) {
                price = info.getPrice();
            }

            AppLog.d(this, "[js_object] getPrice : %s -> %s", product_id, price);
            return price;
        }
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_purchase_data")
    public String getPurchaseData() {
        ErrorInfo errorInfo = new ErrorInfo(getContext());
        return errorInfo.getPurchaseLogsJson();
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_uuid")
    public String getUUID() {
        AuthInfo authInfo = AuthInfo.getInstance(getContext());
        return authInfo.getUuid();
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/go_platform_store")
    public void goPlatformStore() {
        Intent myIntent = new Intent();
        myIntent.setAction(Intent.ACTION_VIEW);
        // Opens the store listing for this app's own package through the market: scheme.
        myIntent.setData(Uri.parse(String.format("market://details?id=%s", getContext().getPackageName())));
        mActivity.startActivity(myIntent);
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/go_top")
    public void goTop() {
        // This and the other activity-interface calls are dropped silently when the subclass
        // returns no interface.
        if (getJsObjectActivityInterface() != null)
            getJsObjectActivityInterface().startGameScene();
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/local_notification")
    public void localNotification(String second, String message) {
        AppLog.d(this, "[TEST] Call ::  second" + second + " message" + message);
        if (getJsObjectActivityInterface() != null)
            getJsObjectActivityInterface().startAlarmService(second, message);
    }

    @NativeCallInterface(uriPath = "/native/play_voice")
    public void playVoice(String character) {
        AppLog.d(this, "[js_object] playVoice: %s", character);
        try {
            // The subclass maps the name to an asset path; an IllegalArgumentException from the
            // mapping or from playback is logged and swallowed, so script sees no error.
            String path = getCharacterSampleVoiceAssetPath(character);
            boolean success = AudioProcessor.playVoice(path);
            AppLog.d(this, "[js_object] play success? : " + success);
        }catch(IllegalArgumentException e){
            AppLog.e(this, "[js_object] playing voice failed : %s", character);
            e.printStackTrace();
        }
    }

    @NativeCallInterface(uriPath = "/native/play_bgm")
    public void playBgm(String bgm) {
        AppLog.d(this, "[js_object] playBgm");
        try{
            String path = getWebBgmAssetPath(bgm);
            AudioProcessor.playBgm(path);
            AppLog.d(this, "[js_object] play bgm success " + bgm);
        }catch(IllegalArgumentException e){
            AppLog.e(this, "[js_object] playing bgm failed : %s", bgm);
            e.printStackTrace();
        }
    }

    @NativeCallInterface(uriPath = "/native/stop_bgm")
    public void stopBgm() {
        AppLog.d(this, "[js_object] stopBgm");
        AudioProcessor.stopBgm();
    }

    @NativeCallInterface(uriPath = "/native/play_se")
    public void playSe(String sound) {
        AppLog.d(this, "[js_object] playSe: %s", sound);
        try{
            String path = getWebSoundEffectAssetPath(sound);
            AudioProcessor.playSe(path);
            AppLog.d(this, "[js_object] play se success " + path);
        }catch(IllegalArgumentException e){
            AppLog.e(this, "[js_object] playing se failed : %s", sound);
            e.printStackTrace();
        }
    }

    protected abstract String getCharacterSampleVoiceAssetPath(String character);
    protected abstract String getWebBgmAssetPath(String bgm);
    protected abstract String getWebSoundEffectAssetPath(String sound);

    @NativeCallInterface(uiThread = true, uriPath = "/native/play_movie")
    public void playMovie(String videoName, String unHashFragmentedReturnPath) {
        AppLog.d(this, "[js_object] in startVideo");
        // Example: videoName "op" becomes "Application/video/op.mp4"; the name is used as given.
        String videoPath = "Application/video/"+videoName+".mp4";
        AppLog.d(this, "[js_object] check video path : %s", videoPath);
        if (getJsObjectActivityInterface() != null)
            getJsObjectActivityInterface().startVideo(videoPath, unHashFragmentedReturnPath);
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/purchase")
    public void purchase(String product_id, String callback_url) {
        AppLog.d(this, "start purchase: %s", product_id);
        // The interface check runs first, so without an interface the guard is not consulted and
        // its time is not advanced; canExecute records the time only when it passes.
        if (getJsObjectActivityInterface() != null && mPaymentPreventer.canExecute() )
            getJsObjectActivityInterface().startPurchase(PurchaseType.inapp, product_id, callback_url);
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/purchase_dummy")
    public void purchaseDummy(String product_id, String callback_url) {
        AppLog.d(this, "start purchase: %s", product_id);
        if (getJsObjectActivityInterface() != null && mPaymentPreventer.canExecute() ) {
            // Instead of a PurchaseType, the activity gets the configured site URL and the native
            // path of the real purchase call.
            final String urlBase = AppConfigConnector.getInstance().getSiteUrl();
            getJsObjectActivityInterface().startPurchaseDummy(urlBase, "/native/purchase", product_id, callback_url);
        }
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/reload")
    public void reload(String unHashFragmentedPath) {
        mJsView.loadUnHashFragmentedPath(unHashFragmentedPath);
    }

    @NativeCallInterface(uriPath = "/native/set")
    public void set(String key, String value) {
        // Uses the same prefix as get, so set("a", "1") followed by get("a") returns "1".
        String innerKey = String.format(GETSET_KEY_FORMAT, key);

        AppConfigConnector.getInstance().putString( innerKey, value );
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/share_twitter")
    public void shareTwitter(String message) {
        String formatted_string = "";
        try {
            // URLEncoder turns a space into "+", while shareLine uses Uri.encode, which gives
            // "%20"; the encoded text fills the format string from getShareLinkTwitterId.
            formatted_string = URLEncoder.encode(message, "utf-8");
        }catch(UnsupportedEncodingException e){
            e.printStackTrace();
        }

        final String share_format = String.format( getContext().getString( getShareLinkTwitterId() ), formatted_string );

        Intent i = new Intent( Intent.ACTION_VIEW );
        i.setData( Uri.parse( share_format ) );

        // If no app handles the link, a toast naming the target from getShareNameTwitterId is
        // shown instead of an exception.
        launchApp(i, getShareNameTwitterId());
    }

    protected abstract int getShareLinkTwitterId();
    protected abstract int getShareNameTwitterId();

    @NativeCallInterface(uiThread = true, uriPath = "/native/share_line")
    public void shareLine(String message) {
        String formatted_string = Uri.encode(message);
        final String share_format = String.format( getContext().getString( getShareLinkLineId() ), formatted_string);

        Intent i = new Intent( Intent.ACTION_VIEW );
        i.setData( Uri.parse( share_format ) );

        launchApp(i, getShareNameLineId() );
    }

    protected abstract int getShareLinkLineId();
    protected abstract int getShareNameLineId();


    @NativeCallInterface(uiThread = true, uriPath = "/native/show_option_menu")
    public void showOptionMenu() {
        AppLog.d(this, "[js_object] showOptionMenu");
        if (getJsObjectActivityInterface() != null)
            getJsObjectActivityInterface().showOptionMenu();
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/speak")
    public void speak(String message, String voice) {
        AppLog.d(this, "[js_object] speak %s %s", message, voice);
        // While a conversation toast is still showing, the whole call is ignored, so neither the
        // text nor the voice of a second speak overlaps the first.
        if(!mToastFactory.isShowing()) {
            toast(message);

            // A missing voice file is only logged; the text toast has already been shown.
            if (mWebVoice.isExist(voice)) {
                String filePath = mWebVoice.getFilePath(voice);
                AudioProcessor.playVoice(filePath);
            } else {
                AppLog.e(this, "[error] not exist file: %s", mWebVoice.getFilePath(voice));
            }
        }
    }



    @NativeCallInterface(uiThread = true, uriPath = "/native/start_story")
    public void startStory(String storyId, String unHashFragmentedReturnPath) {
        AppLog.d(this, "[js_object] startStory : %s %s", storyId, unHashFragmentedReturnPath);
        if (getJsObjectActivityInterface() != null)
            getJsObjectActivityInterface().startStory(storyId, unHashFragmentedReturnPath);
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/subscribe")
    public void subscribe(String product_id, String callback_url) {
        AppLog.d(this, "start subscribe: %s", product_id);
        if (getJsObjectActivityInterface() != null && mPaymentPreventer.canExecute() )
            getJsObjectActivityInterface().startPurchase(PurchaseType.subs, product_id, callback_url);
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/subscribe_dummy")
    public void subscribeDummy(String product_id, String callback_url) {
        AppLog.d(this, "start subscribe: %s", product_id);
        // Same as purchaseDummy, but with the subscription path.
        if (getJsObjectActivityInterface() != null && mPaymentPreventer.canExecute() ) {
            final String urlBase = AppConfigConnector.getInstance().getSiteUrl();
            getJsObjectActivityInterface().startPurchaseDummy(urlBase, "/native/subscribe", product_id, callback_url);
        }
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/toast")
    public void toast(String message) {
        AppLog.d(this, "[js_object] toast: %s", message);
        // The factory's isShowing state is what speak checks before showing the next message.
        mToastFactory.show(getContext(), message);
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_auth_info")
    public String getAuthInfo() {
        AuthInfo authInfo = AuthInfo.getInstance(getContext());
        return authInfo.toString();
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_build_info")
    public String getBuildInfo() {
        BuildInfo buildInfo = new BuildInfo();
        return buildInfo.toString();
    }

    @NativeCallInterface(uiThread = true, uriPath = "/native/launch_external_browser")
    public void launchExternalBrowser( String url ) {
        Intent i = new Intent();
        i.setAction( Intent.ACTION_VIEW );
        i.setData( Uri.parse( url ));
        mActivity.startActivity( i );
    }

    @NativeCallInterface(uriPath = "/native/launch_app")
    public void launchApp( String app_url, String store_url ) {
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_VIEW );
        // CATEGORY_BROWSABLE limits the match to activities that accept links from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            // The store URL is tried only after ActivityNotFoundException on the app URL; the
            // outer catch swallows any failure of the fallback, so script is never told the launch
            // failed.
            try {
                intent.setData( Uri.parse( app_url ));
                mActivity.startActivity( intent );
            } catch( ActivityNotFoundException e ) {
                intent.setData( Uri.parse( store_url ));
                mActivity.startActivity( intent );
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @NativeCallInterface(sync = true, uriPath = "/native/get_push_token")
    public String getPushToken() {
        // In the GCM library this id is an empty string when the device is not registered.
        final String id = GCMRegistrar.getRegistrationId(getContext());
        AppLog.d(this,  "[TEST] GCM ID" + id);
        return id;
    }

    /**
     * Used by the share calls: on ActivityNotFoundException it shows a toast built from the
     * subclass's not-found format and the display name resource for the target.
     */
    private void launchApp( Intent i, int string_id ) {
        try {
            mActivity.startActivity( i );
        } catch( ActivityNotFoundException e ) {
            e.printStackTrace();
            showActivityNotFound( getContext().getString( string_id ));
        }
    }

    private void showActivityNotFound( String name ) {
        // The not-found resource is a format string whose placeholder receives the target name.
        String text = String.format( getContext().getString( getShareActivityNotFoundId() ), name );
        Toast.makeText( getContext(), text, Toast.LENGTH_SHORT ).show();
    }

    protected abstract int getShareActivityNotFoundId();
    protected abstract int getCacheClearedId();

    protected abstract SkuListTask createAndUpdateSkuListTask(Context context);
    protected abstract ConversationToastFactory createConversationToastFactory();
    protected abstract JsObjectActivityInterface getJsObjectActivityInterface();

    public Context getContext() {
        // The application context outlives the Activity, so it serves toasts, resources and info
        // objects, while starting activities still goes through mActivity.
        return mActivity.getApplicationContext();
    }
}
