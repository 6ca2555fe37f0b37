package jp.dorravel.common.webkit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.dorravel.common.webkit.response.InvokeResponseFactory;
import jp.dorravel.framework.maidengine.util.log.AppLog;

/**
 * WebViewクライアント.
 * URI_PATH(例：/native/...)へのリクエストを登録済みのネイティブメソッドに振り分ける
 */
public class JsViewClient extends WebViewClient {
    public static final String URI_PATH_NATIVE = "/native/";

    protected JsView mJsView;
    protected JsViewClientListener mListener;
    private InvokeResponseFactory mFactory;

    protected String loginCookie = "";

    private Handler mHandler = new Handler();
    private WebResourceResponse mResponse;

	public JsViewClient(final Activity activity, final JsView jsView, final JsViewClientListener listener) {
        super();
        this.mJsView = jsView;
        this.mListener = listener;
        this.mFactory = new InvokeResponseFactory();

        int count = mFactory.register(jsView.getJsObject());

        AppLog.logd(2, "[js_view_client] init");
        AppLog.logd(2, "[js_view_client] registered %d", count);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        AppLog.logd(2, "[js_view_client] onLoadResource : " + url);
        CookieManager cookieManager = CookieManager.getInstance();
        loginCookie = cookieManager.getCookie(url);
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        AppLog.logd(2, "[js_view_client] onPageStarted : " + url);
        super.onPageStarted(view, url, favicon);
        if (mListener != null) mListener.notifyPageLoadStart(url);
    }

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
        AppLog.logd(2, "[js_view_client] OnPageFinished : " + url);
        if (mListener != null) mListener.notifyPageLoadEnd(url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        AppLog.logd(2, "[js_view_client] shouldOverrideUrlLoading:" + url);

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
        AppLog.logd(2, "[js_view_client] shouldInterceptRequest:" + url);

        final Uri uri = Uri.parse(url);
        WebResourceResponse response = null;

        if (mFactory.containsMethodPath(uri.getPath())) {
            InvokeResponseFactory.MethodInfo info = mFactory.getMethodInfo(uri.getPath());
            AppLog.logd(2, "[js_view_client] sync:%b uithread:%b", info.isSync(), info.isUiThread());

            if (info.isSync()) {
                final CountDownLatch signal = new CountDownLatch(1);
                if (info.isUiThread()) {
                    mResponse = null;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            AppLog.logd(2, "[js_view_client] containsMethodPath");
                            mResponse = mFactory.createResponse(url);
                            AppLog.logd(2, "[js_view_client] response : " + mResponse);
                            signal.countDown();
                        }
                    });
                    try {
                        signal.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    response = mResponse;
                } else {
                    response = mFactory.createResponse(url);
                }

            } else {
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
            // ネイティブ登録されていないexecuteNativeメソッドには処理を返さない
            AppLog.logd(2, "[js_view_client] undefined method return void response");
            response = mFactory.createVoidResponse(url);
        } else {
            AppLog.logd(2, "[js_view_client] not containsMethodPath");
            response = super.shouldInterceptRequest(view, url);
        }

        return response;
    }

    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String statusText, final String failingUrl) {
        // ネットワークエラーが発生したときにcallされる
        AppLog.loge(4, "[js_view_client] onReceivedError => " + errorCode + " : " + statusText + " -> " + failingUrl);
        if (mListener != null) mListener.handleOnPageNotFound(view, errorCode, statusText, failingUrl);
    }
}
