package jp.dorravel.common.webkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import jp.dorravel.framework.maidengine.client.VolleyRequestBuilderFactory;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

/**
 * JavaScript サポートWebViewクラス.
 */
public class JsView extends WebView {
	/**
	 *  LocalStorage データ保存フォルダ名.
	 */
    public static final String LOCALSTRAGE_DIR = "localstrage";

    /**
     * AppCacheデータ用に内部ストレージに割り当てるキャッシュサイズ.(現段階では0にしておく)
     */
    public static final int APP_CACHE_SIZE = 0;

    /**
     * AppCacheデータ保存ディレクトリ.
     */
    public static final  String APP_CACHE_PATH = "/tmp/cache/";

    /**
     * URL last passed to loadUrl; getUrl returns it whenever the WebView itself reports no http or
     * https URL.
     */
    private String mLastRequestUrl;

    private Activity mActivity;

    private JsViewClientListener mJsViewClientListener;
    private JsViewClient mJsViewClient;
    private JsViewNetworkClient mJsViewNetworkClient;

    /**
     * Supplies the JS object and the request builder factory; set in init before initClient, which
     * depends on it.
     */
    private JsViewSetting mJsViewSetting;

    public JsView(final Context context) {
        super(context);
        init(context);
    }

    public JsView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JsView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * サブクラスで JavaScript オブジェクトとリクエストビルダーファクトリーを返す.
     * このクラスでは JavaScript オブジェクトなし、素のリクエストビルダーファクトリー.
     */
    protected JsViewSetting createJsViewSetting() {
        return new JsViewSetting() {
            @Override
            public JsObjectInterface getJsViewObject() {
                return null;
            }

            @Override
            public VolleyRequestBuilderFactory getRequestBuilderFactory() {
                return new VolleyRequestBuilderFactory(getContext());
            }
        };
    }

    /**
     * The order matters: the setting must exist before initClient, because the JsViewClient
     * constructor calls getJsObject and the network client takes the factory. Since this runs
     * inside the view constructor, a subclass override of createJsViewSetting runs before the
     * subclass's own field initializers.
     */
    protected void init(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException; external
        // intents and getDir rely on it.
        mActivity = (Activity) context;
        mJsViewSetting = createJsViewSetting();
        initJs();
        initClient();
        initOptions();
        initEvent();
    }

    @SuppressLint("SetJavaScriptEnabled")
	protected void initJs() {
        getSettings().setJavaScriptEnabled(true);
    }

    /**
     * DOM storage databases are kept in the app-private directory named by LOCALSTRAGE_DIR, and
     * the scrollbar, zoom and viewport settings fit the page to the screen without zoom controls.
     */
    protected void initOptions() {
        final String localStragePath = mActivity.getDir(LOCALSTRAGE_DIR, Context.MODE_PRIVATE).getPath();

        getSettings().setDomStorageEnabled(true);

        getSettings().setDatabaseEnabled(true);
        getSettings().setDatabasePath(localStragePath);

        setVerticalScrollbarOverlay(true);
        setVerticalScrollBarEnabled(false);

        getSettings().setUseWideViewPort(true);
        getSettings().setLoadWithOverviewMode(true);

        getSettings().setBuiltInZoomControls(false);
        getSettings().setSupportZoom(false);

        getSettings().setAppCacheEnabled(true);
        getSettings().setAppCacheMaxSize(JsView.APP_CACHE_SIZE);
        getSettings().setAppCachePath(JsView.APP_CACHE_PATH);

        // Remote debugging of page contents is turned on only when app logging is enabled and the
        // API level is KitKat or higher.
        if (AppLog.isEnableLog() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWebContentsDebuggingEnabled(true);
        }
    }

    protected void initEvent() {
        setFocusable(true);
    }

    private void initClient() {
        mJsViewClientListener = new JsViewClientListener(mActivity, this);

        mJsViewClient = new JsViewClient(mActivity, this, mJsViewClientListener);
        setWebViewClient(mJsViewClient);

        JsChromeClient jsChromeClient = new JsChromeClient(mActivity, this, mJsViewClientListener);
        setWebChromeClient(jsChromeClient);

        // async network
	    mJsViewNetworkClient = new JsViewNetworkClient(mActivity.getApplicationContext(), mJsViewSetting.getRequestBuilderFactory());
    }

    public JsViewClientListener getJsViewClientListener() {
        return mJsViewClientListener;
    }

    public JsViewClient getJsViewClient() {
        return mJsViewClient;
    }

    /**
     * Returns null when no setting exists or when the setting provides no JS object, as in the
     * default createJsViewSetting.
     */
    public JsObjectInterface getJsObject() {
        return (mJsViewSetting != null) ? mJsViewSetting.getJsViewObject() : null;
    }

    public void startExternalBrowser(String url) {
        if (mActivity != null) {
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            mActivity.startActivity(intent);
        }
    }

    public void startExternalMailer(String url) {
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(url));
        mActivity.startActivity(intent);
    }

    /**
     * Builds a new request from the factory, merges the given headers into it and returns the
     * combined header map, logging each entry. The result therefore also holds any headers the
     * factory adds on its own.
     */
    public Map<String,String> getAdditionalHttpHeaders(Map<String,String> additionalHttpHeaders) {
        Map<String,String> headers = mJsViewSetting.getRequestBuilderFactory().create().putHeaders(additionalHttpHeaders).getHeaders();

        AppLog.logd(AppLogChannel.DEBUG, "==============HEADER==================");
        for (Map.Entry<String,String> header : headers.entrySet()) {
            AppLog.logd(AppLogChannel.DEBUG, "%s : %s",header.getKey(),header.getValue());
        }
        AppLog.logd(AppLogChannel.DEBUG, "======================================");

        return headers;
    }

    /**
     * Collects the factory headers first, then goes through the two-argument loadUrl below.
     */
    @Override
    public void loadUrl(String url) {
        AppLog.logd(AppLogChannel.DEBUG, "[js_view] loadUrl: %s", url);
        Map<String, String> additionalHttpHeaders = new HashMap<String, String>();
        additionalHttpHeaders = getAdditionalHttpHeaders(additionalHttpHeaders);
        loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        AppLog.logd(AppLogChannel.DEBUG, "[js_view] loadUrl: %s", url);
        // Recorded before branching, so getUrl can report this URL while the Volley fetch is still
        // in flight. For http and https, the header map is not passed on; the network client
        // builds its own request from the factory.
        mLastRequestUrl = url;

        // リクエストヘッダーを追加して通信
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            mJsViewNetworkClient.get(url,this);
        } else {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    /**
     * Loads a site-relative path such as "/a/b" on the current scheme and authority. Nothing
     * happens when the path does not start with "/" or when no current URL is known.
     */
    public void loadPath(String path) {
        String url = getNewPathUrl(path);

        if (url != null) {
            loadUrl(url);
        }
    }

    public void loadUnHashFragmentedPath(String unHashFragmentedPath) {
        String hashFragmentPath = convertPathToHashFragment(unHashFragmentedPath);
        String url = getNewPathUrl(hashFragmentPath);

        if (url != null) {
            loadUrl(url);
        }
    }

    public String getNewPathUrl(String path) {
        String newUrl = null;

        if (path != null && path.indexOf("/") == 0) {
            String url = getUrl();

            if (url != null && url.length() > 0) {
                Uri  uri = Uri.parse(getUrl());
                newUrl = String.format("%s://%s%s", uri.getScheme(), uri.getAuthority(), path);
            }
        }
        return newUrl;
    }

    /**
     * Pages rendered through loadDataWithBaseURL, or not yet loaded, may make super.getUrl return
     * null or a non-http value, so the last requested URL is used instead.
     */
    @Override
    public String getUrl() {
        String url = super.getUrl();
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            url = mLastRequestUrl;
        }
        return url;
    }

    /**
     * Static helper: returns null for null input or input without a leading "/", so callers must
     * check the result.
     */
    public static String convertPathToHashFragment(String path) {
        String hashPath = null;

        if (path != null && path.indexOf("/") == 0) {
            hashPath = "/#" + path;
        }
        return hashPath;
    }

    /**
     * When history exists, returning true consumes the back key without calling goBack, so the key
     * does not reach the default handling. With no history, the key is passed on as usual.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // ACTION_DOWN falls through to the ACTION_UP case, so a press fires the touch
                // effect and also requests focus. Both events then reach the WebView's own
                // handling below.
                mJsViewClientListener.onTouchEffect(event);
            case MotionEvent.ACTION_UP:
                if(!this.hasFocus()) this.requestFocus();
                break;
            case MotionEvent.ACTION_CANCEL:
            default:
                break;
        }

        return super.onTouchEvent(event);
    }
}
