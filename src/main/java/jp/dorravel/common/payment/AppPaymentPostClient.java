/*
 * Checks a purchase with an app server by POSTing its encrypted original data through Volley,
 * choosing the subscription or in-app endpoint by item type. It serves as the
 * PurchaseStatusCheckInterface for payment tasks: checkPurchaseStatus builds the request, and each
 * response listener passes a PaymentTaskResult holding a server status to the supplied callback,
 * together with the purchase and the consume listener. Subclasses supply the request builder
 * factory and the public key. One queue, created in the constructor, carries both these checks and
 * postDummyRequest.
 */
package jp.dorravel.common.payment;

import android.content.Context;

import com.android.volley.Request.Method;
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
import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusApiTask;
import jp.dorravel.lib.payment.v3.task.PurchaseStatusCheckInterface;

/** 独自のポストサーバへ購入トークンの問い合わせを行う
 *
 */
public abstract class AppPaymentPostClient implements PurchaseStatusCheckInterface {

	public static String KEY_BODY_QUERY_PURCHASE_DATA = "purchase_data";
	
	public static String URL_QUERY_KEY_PRODUCT_ID = "product_id";
	public static String URL_QUERY_KEY_CALLBACK_URL = "callback_url";
	
	private Context mContext;
	private RequestQueue mQueue;
	private String mPurchaseStatusInAppUrl;
	private String mPurchaseStatusSubscribeUrl;

	public AppPaymentPostClient(Context context, String purchaseStatusInAppUrl, String purchaseStatusSubscribeUrl) {
		mContext = context;
		// One queue per instance; both request methods add to it.
		mQueue = Volley.newRequestQueue(context);
		
		mPurchaseStatusInAppUrl = purchaseStatusInAppUrl;
		mPurchaseStatusSubscribeUrl = purchaseStatusSubscribeUrl;
	}
	
	protected Context getContext() {
		return mContext;
	}

	protected String getPurchaseStatusInAppUrl() {
		return mPurchaseStatusInAppUrl;
	}
	
	protected String getPurchaseStatusSubscribeUrl() {
		return mPurchaseStatusSubscribeUrl;
	}
	
	public RequestQueue getQueue() {
		return mQueue;
	}
	
	@Override
	public void checkPurchaseStatus(final PurchaseData info, final PurchaseStatusApiTask.PurchaseStatusCallback purchaseStatusCallback, final IabListener.OnConsumeFinishedListener consumeFinishedListener) {
		
    	// Only this encrypted form goes into the request body.
    	final String purchaseData = info.getEncryptedOriginalData(getContext());
    	
    	final String statusUrl;
		// Only item type "subs" uses the subscription URL; any other type, null included, uses the
		// in-app URL.
		if(PurchaseType.subs.name().equals(info.getItemType())) {
			statusUrl = getPurchaseStatusSubscribeUrl();
		} else {
			statusUrl = getPurchaseStatusInAppUrl();
		}
		
    	Response.Listener<String> listener = new Response.Listener<String>() {

			@Override
			public void onResponse(String result) {
				PurchaseLog.logd("[payment_post_client] onResponse");
				PurchaseLog.logd("[payment_post_client] 200 %s", statusUrl);
				PurchaseLog.logd("[payment_post_client] result: %s", result);

				// Any successful response counts as HTTP 200; the body is logged, not parsed.
				PaymentTaskResult taskResult = PaymentTaskResult.serverResult(HttpURLConnection.HTTP_OK);
				purchaseStatusCallback.onResult(taskResult, info, consumeFinishedListener);
			}
		};
	        
	    Response.ErrorListener errorListener = new Response.ErrorListener() {

	    	@Override
	    	public void onErrorResponse(VolleyError volleyError) {
	    		
	    		PurchaseLog.logd("[payment_post_client] onErrorResponse");
	    		
	    		// 600 stays the result when the error has no network response; otherwise that
	    		// response's status code, such as 404, replaces it.
	    		PaymentTaskResult taskResult = PaymentTaskResult.serverResult(600);
	        	if(volleyError != null) {
	            	PurchaseLog.logd("[payment_post_client] Error Message: %s", volleyError.getMessage());
	            	if(volleyError != null && volleyError.networkResponse != null) {
	            		PurchaseLog.logd("[payment_post_client] %03d %s", volleyError.networkResponse.statusCode, statusUrl);
	        			taskResult = PaymentTaskResult.serverResult(volleyError.networkResponse.statusCode);
	            	}
	        	}
	        	
	        	// Like onResponse, this passes the result on with the same purchase and consume
	        	// listener, so the caller can continue its flow.
	        	purchaseStatusCallback.onResult(taskResult, info, consumeFinishedListener);
	    	}
	    };

		VolleyRequestBuilderFactory factory = getRequestBuilderFactory(getContext());
		
		StringRequest request = null;
		try {
			// POST to the chosen URL with the data under "purchase_data"; a build failure is
			// caught below and its stack trace printed.
			request = factory.create()
				.setUrlBase(statusUrl)
				.setMethod(Method.POST)
				.putBodyParam(KEY_BODY_QUERY_PURCHASE_DATA, purchaseData)
				.createStringRequest(listener, errorListener);
		} catch (VolleyRequestBuildException e) {
			e.printStackTrace();
		}
			
		mQueue.add(request);
		// Volley sends the request asynchronously, so this method returns before either listener
		// runs.
		mQueue.start();
	}

	public abstract VolleyRequestBuilderFactory getRequestBuilderFactory(Context context);
	/**
	 * AppPaymentRestoreTask calls this once per run and gives the key to both restore tasks.
	 */
	public abstract String getBase64PublicKey(Context context);
	
	/**
	 * Builds a request from a base URL and path with product_id and callback_url query parameters.
	 * Unlike checkPurchaseStatus, it sets no method on the builder and reports straight to the
	 * given listeners.
	 */
	public void postDummyRequest(String urlBase, String urlPath, String product_id, String callback_url, Response.Listener listener, Response.ErrorListener errorListener) {
		VolleyRequestBuilderFactory factory = getRequestBuilderFactory(getContext());
		
		StringRequest request = null;
		try {
			request = factory.create()
				.setUrlBase(urlBase)
				.setPath(urlPath)
				.putQueryParam(URL_QUERY_KEY_PRODUCT_ID, product_id)
				.putQueryParam(URL_QUERY_KEY_CALLBACK_URL, callback_url)
				.createStringRequest(listener, errorListener);
			AppLog.logd(AppLogChannel.DEBUG, "post request url:" + request.getUrl());
		} catch (VolleyRequestBuildException e) {
			e.printStackTrace();
		}
			
		mQueue.add(request);
		mQueue.start();
	}

}
