/*
 * Fetches a page over Volley with headers from the request builder factory, then hands the body to
 * the JsView to render, keeping only the newest request pending. Status start and finish events go
 * to the view's JsViewClientListener. Failures are reported through JsViewClient.onReceivedError,
 * so they follow the same path as WebView errors.
 */
package jp.dorravel.common.webkit;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.HttpURLConnection;

import jp.dorravel.framework.maidengine.client.VolleyRequestBuildException;
import jp.dorravel.framework.maidengine.client.VolleyRequestBuilderFactory;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

/**
 * JsView ネットワーククライアントクラス.
 */
public class JsViewNetworkClient {
	/**
	 * Status code reported when the failure carries no HTTP response, or when its status was 200.
	 */
	public static final int ERROR_DEFAULT_UNKNOWN = 600;

    private Context mContext;
    private RequestQueue mQueue;
    private VolleyRequestBuilderFactory mRequestBuilderFactory;

	public JsViewNetworkClient(Context context, VolleyRequestBuilderFactory factory) {
        this.mContext = context;
        this.mQueue = Volley.newRequestQueue(mContext);
        this.mRequestBuilderFactory = factory;
	}

	/**
	 * Cancels every request in this queue first, since the filter matches all of them, so only the
	 * newest page load can deliver. On success the body is rendered with the URL as base, a null
	 * mime type and utf-8, so relative links resolve against that URL.
	 */
	public void get(final String url, final JsView jsView) {
        cancel();

        final Response.Listener<String> resListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                jsView.getJsViewClientListener().notifyStatusLoadFinish(url);
                jsView.loadDataWithBaseURL(url, response, null, "utf-8", null);
            }
        };

        final Response.ErrorListener errListener= new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int errorStatusCode = ERROR_DEFAULT_UNKNOWN;
                // 200以外はエラーとなる
                if(error.networkResponse != null && error.networkResponse.statusCode != HttpURLConnection.HTTP_OK) {
                    AppLog.loge(AppLogChannel.NETWORK, "[js_view_network_client] %d error response", error.networkResponse.statusCode);
                    errorStatusCode = error.networkResponse.statusCode;
                }
                jsView.getJsViewClientListener().notifyStatusLoadFinish(url);
                jsView.getJsViewClient().onReceivedError(jsView, errorStatusCode, "error caused by JsViewNetworkClient", url);
            }
        };

        try {
            // 通信処理を実行
            final StringRequest request = mRequestBuilderFactory.create().setUrlBase(url).createStringRequest(resListener, errListener);
            request.setTag(this);
            mQueue.add(request);
	        // Status start fires only after the request is queued; a build failure skips it and
	        // reports only status finish and the error.
	        jsView.getJsViewClientListener().notifyStatusLoadStart(url);
            mQueue.start();
        } catch (VolleyRequestBuildException e) {
            e.printStackTrace();
            // ビルド例外の処理。通信エラーとして対処する
            errListener.onErrorResponse(new VolleyError("request build faild: " + e.getMessage()));
        }
	}

    public void cancel() {
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * stop and start expose the queue's dispatcher lifecycle to the owner; queued requests wait
     * while it is stopped.
     */
    public void stop() {
        mQueue.stop();
    }

    public void start() {
        mQueue.start();
    }
}
