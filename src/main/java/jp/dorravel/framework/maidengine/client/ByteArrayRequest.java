/*
 * Volley request whose result is the response body exactly as received, with a cache entry built
 * from the response headers.
 */
package jp.dorravel.framework.maidengine.client;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Volley request that delivers the raw response body bytes.
 */
public class ByteArrayRequest extends Request<byte[]> {

	private final Listener<byte[]> mListener;

	public ByteArrayRequest(int method, String url, Listener<byte[]> listener, ErrorListener errorListener) {
		super(method, url, errorListener);
		mListener = listener;
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
		// With no decoding step, parsing cannot fail, and the parsed cache headers let Volley's
		// cache follow the server's caching rules.
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected void deliverResponse(byte[] response) {
		// A null listener is allowed, and the body is then dropped.
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
