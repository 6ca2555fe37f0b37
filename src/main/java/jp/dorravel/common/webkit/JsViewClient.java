/*
 * Handles page events for JsView and answers requests whose path matches a method registered from
 * the JS object in InvokeResponseFactory. A matching request from the configured site is served by
 * the factory, either synchronously or without waiting, in which case an empty response is
 * returned. Other /native/ paths get an empty response and never reach the network. Link
 * navigations are always taken over and sent to a mailer, an external browser or JsView.loadUrl,
 * and load start, finish and error events are forwarded to JsViewClientListener.
 */
package jp.dorravel.common.webkit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.dorravel.common.jni.AppConfigConnector;
import jp.dorravel.common.webkit.response.InvokeResponseFactory;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

/**
 * WebViewクライアント.
 * アプリのサイトからの URI_PATH(例：/native/...)へのリクエストを登録済みのネイティブメソッドに振り分ける
 */
public class JsViewClient extends WebViewClient {
    public static final String URI_PATH_NATIVE = "/native/";

    protected JsView mJsView;
    protected JsViewClientListener mListener;
    private InvokeResponseFactory mFactory;

    /**
     * Overwritten with the cookie string for the URL of every loaded resource, so it reflects the
     * most recent resource only.
     */
    protected String loginCookie = "";

    /**
     * Bound to the looper of the thread that builds this client, which is the UI thread when
     * JsView is constructed there; uiThread methods are posted here.
     */
    private Handler mHandler = new Handler();

	public JsViewClient(final Activity activity, final JsView jsView, final JsViewClientListener listener) {
        super();
        this.mJsView = jsView;
        this.mListener = listener;
        this.mFactory = new InvokeResponseFactory();

        JsObjectInterface jsObject = jsView.getJsObject();
        // Scans the JS object so its native methods can be looked up by URI path; the count is
        // only logged.
        int count = (jsObject != null) ? mFactory.register(jsObject) : 0;

        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] init");
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] registered %d", count);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] onLoadResource : " + url);
        CookieManager cookieManager = CookieManager.getInstance();
        loginCookie = cookieManager.getCookie(url);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] onPageStarted : " + url);
        super.onPageStarted(view, url, favicon);
        if (mListener != null) mListener.notifyPageLoadStart(url);
    }

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] OnPageFinished : " + url);
        if (mListener != null) mListener.notifyPageLoadEnd(url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] shouldOverrideUrlLoading:" + url);

        if (url.startsWith("mailto:")) {
            mJsView.startExternalMailer(url);
        } else if (url.startsWith("market:") || url.matches("^https?://(www\\.facebook|twitter|play\\.google)\\.com.*")) {
            mJsView.startExternalBrowser(url);
        } else {
            mJsView.loadUrl(url);
        }

        return true;
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
        AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] shouldInterceptRequest:" + url);

        final Uri uri = Uri.parse(url);
        WebResourceResponse response = null;

        if (mFactory.containsMethodPath(uri.getPath()) && isSiteUri(uri)) {
            InvokeResponseFactory.MethodInfo info = mFactory.getMethodInfo(uri.getPath());
            AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] sync:%b uithread:%b", info.isSync(), info.isUiThread());

            if (info.isSync()) {
                // The latch lets this request thread block until the posted UI-thread call has
                // filled result[0].
                final CountDownLatch signal = new CountDownLatch(1);
                if (info.isUiThread()) {
                    final WebResourceResponse[] result = new WebResourceResponse[1];
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] containsMethodPath");
                            result[0] = mFactory.createResponse(url);
                            AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] response : " + result[0]);
                            signal.countDown();
                        }
                    });
                    boolean answered = false;
                    try {
                        // The wait is capped at one second; on timeout or interruption, answered
                        // stays false and an empty response is used. The posted task may still run
                        // afterwards, but its result is discarded.
                        answered = signal.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // 時間内に応答がなければネットワークに流さず空の応答を返す
                    response = answered ? result[0] : mFactory.createVoidResponse(url);
                } else {
                    // The method runs on the WebView's request thread, and its response is
                    // returned directly.
                    response = mFactory.createResponse(url);
                }

            } else {
                // When no answer is awaited, the method runs on the UI thread or in the shared
                // AsyncTask pool, its return value is discarded, and the page immediately gets an
                // empty response.
                if (info.isUiThread()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mFactory.createResponse(url);
                        }
                    });
                } else {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            mFactory.createResponse(url);
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                response = mFactory.createVoidResponse(url);
            }

        } else if (uri.getPath()!= null && uri.getPath().startsWith(URI_PATH_NATIVE)) {
            // ネイティブ登録されていない、またはサイト外からのexecuteNativeメソッドには処理を返さない
            AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] undefined method return void response");
            response = mFactory.createVoidResponse(url);
        } else {
            AppLog.logd(AppLogChannel.DEBUG, "[js_view_client] not containsMethodPath");
            // Returning the default result lets the WebView load the resource normally.
            response = super.shouldInterceptRequest(view, url);
        }

        return response;
    }

    /**
     * アプリのサイト(スキーム・ホスト・ポート)へのリクエストかどうか
     */
    private boolean isSiteUri(Uri uri) {
        // Compares scheme and authority (host plus port) with the configured site URL, so "http"
        // and "https" on the same host count as different sites.
        Uri site = Uri.parse(AppConfigConnector.getInstance().getSiteUrl());
        return TextUtils.equals(site.getScheme(), uri.getScheme()) && TextUtils.equals(site.getAuthority(), uri.getAuthority());
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String statusText, final String failingUrl) {
        // ネットワークエラーが発生したときにcallされる
        AppLog.loge(AppLogChannel.ERROR, "[js_view_client] onReceivedError => " + errorCode + " : " + statusText + " -> " + failingUrl);
        if (mListener != null) mListener.handleOnPageNotFound(view, errorCode, statusText, failingUrl);
    }
}
