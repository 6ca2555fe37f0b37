/*
 * Collects the parts of one HTTP request through chained setters and turns them into a Volley
 * StringRequest or ByteArrayRequest. Both create methods run validateHeader first and then
 * buildUrl, which runs validateUrl before assembling the URL with Uri.Builder. The returned
 * requests read headers and body params from this builder's own maps whenever Volley asks for
 * them. So later puts on the builder still reach a request that has not yet read them.
 */
package jp.dorravel.framework.maidengine.client;

import android.net.Uri;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class VolleyRequestBuilder {

	/**
	 * Each put replaces an earlier value under the same key. The getters return these maps
	 * themselves, so changes made through them alter the builder.
	 */
	private Map<String, String> mQueryParams = new HashMap<String, String>();
	private Map<String, String> mBodyParams = new HashMap<String, String>();
	private Map<String, String> mHeaders = new HashMap<String, String>();
	private String mUrlBase = null;
	private String mPath;
	private String mFragment;
	private int mMethod = Method.GET;

	public VolleyRequestBuilder() {
	}

	public VolleyRequestBuilder setMethod(int method) {
		this.mMethod = method;
		return this;
	}

	public int getMethod() {
		return mMethod;
	}

	public VolleyRequestBuilder setUrlBase(String urlBase) {
		this.mUrlBase = urlBase;
		return this;
	}

	public String getUrlBase() {
		return mUrlBase;
	}

	public VolleyRequestBuilder setPath(String path) {
		this.mPath = path;
		return this;
	}

	public String getPath() {
		return mPath;
	}

	public VolleyRequestBuilder setFragment(String fragment) {
		this.mFragment = fragment;
		return this;
	}

	public String getFragment() {
		return mFragment;
	}

	public VolleyRequestBuilder putQueryParam(String key, String value) {
		this.mQueryParams.put(key, value);
		return this;
	}

	public VolleyRequestBuilder putQueryParams(Map<String, String> queryParams) {
		if (queryParams == null || queryParams.isEmpty()) {
			return this;
		}

		for (Entry<String, String> kv : queryParams.entrySet()) {
			this.mQueryParams.put(kv.getKey(), kv.getValue());
		}

		return this;
	}

	public Map<String, String> getQueryParams() {
		return this.mQueryParams;
	}

	public VolleyRequestBuilder putBodyParam(String key, String value) {
		this.mBodyParams.put(key, value);
		return this;
	}

	public VolleyRequestBuilder putBodyParams(Map<String, String> bodyParams) {
		if (bodyParams == null || bodyParams.isEmpty()) {
			return this;
		}

		for (Entry<String, String> kv : bodyParams.entrySet()) {
			this.mBodyParams.put(kv.getKey(), kv.getValue());
		}

		return this;
	}

	public Map<String, String> getBodyParams() {
		return this.mBodyParams;
	}

	public VolleyRequestBuilder putHeader(String key, String value) {
		this.mHeaders.put(key, value);
		return this;
	}

	public VolleyRequestBuilder putHeaders(Map<String, String> headers) {
		if (headers == null || headers.isEmpty()) {
			return this;
		}

		for (Entry<String, String> kv : headers.entrySet()) {
			this.mHeaders.put(kv.getKey(), kv.getValue());
		}

		return this;
	}

	public Map<String, String> getHeaders() {
		return this.mHeaders;
	}

	/**
	 * Requires a URL base. A path, when set, must start with "/", and a fragment, when set, must
	 * start with "#".
	 */
	protected void validateUrl() throws VolleyRequestBuildException {
		if (getUrlBase() == null) {
			throw new VolleyRequestBuildException("UrlBase should not null");
		}

		if (getPath() != null && !getPath().startsWith("/")) {
			throw new VolleyRequestBuildException("Path should be start with /");
		}

		if (getFragment() != null && !getFragment().startsWith("#")) {
			throw new VolleyRequestBuildException("Fragment should be start with #");
		}
	}

	/**
	 * Empty hook for subclasses. It runs before the URL is built, so a header failure is reported
	 * ahead of a URL failure.
	 */
	protected void validateHeader() throws VolleyRequestBuildException {
	}

	/**
	 * A set path replaces any path in the URL base, and query params are added in HashMap order,
	 * which is unspecified. E.g. path "/a", param k=v and fragment "#top" end the URL in
	 * "/a?k=v#top". The "#" is cut off before encodedFragment, which takes the text as already
	 * encoded.
	 */
	protected String buildUrl() throws VolleyRequestBuildException {
		validateUrl();

		Uri.Builder builder = Uri.parse(getUrlBase()).buildUpon();

		if (getPath() != null) {
			builder.path(getPath());
		}

		if (!getQueryParams().isEmpty()) {
			for (Entry<String, String> kv : getQueryParams().entrySet()) {
				builder.appendQueryParameter(kv.getKey(), kv.getValue());
			}
		}

		if (getFragment() != null) {
			builder.encodedFragment(getFragment().substring(1));
		}

		return builder.build().toString();
	}

	/**
	 * Builds a new instance and copies entries into its fresh maps, so later puts on the copy and
	 * the original stay apart while the strings are shared.
	 */
	@Override
	public VolleyRequestBuilder clone() {
		VolleyRequestBuilder builder = new VolleyRequestBuilder();

		builder.putHeaders(getHeaders());
		builder.setMethod(getMethod());
		builder.setUrlBase(getUrlBase());
		builder.setPath(getPath());
		builder.setFragment(getFragment());
		builder.putQueryParams(getQueryParams());
		builder.putBodyParams(getBodyParams());

		return builder;
	}

	/**
	 * Throws VolleyRequestBuildException from header validation or URL building before any request
	 * object is made.
	 */
	public StringRequest createStringRequest(Listener listener, ErrorListener errorListener)
			throws VolleyRequestBuildException {
		validateHeader();

		return new StringRequest(getMethod(), buildUrl(), listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() {
				return VolleyRequestBuilder.this.getHeaders();
			}

			@Override
			public Map<String, String> getParams() {
				return VolleyRequestBuilder.this.getBodyParams();
			}
		};
	}

	/**
	 * Built the same way as createStringRequest, with the same live header and body lookups.
	 */
	public ByteArrayRequest createByteArrayRequest(Listener listener, ErrorListener errorListener)
			throws VolleyRequestBuildException {
		validateHeader();

		return new ByteArrayRequest(getMethod(), buildUrl(), listener, errorListener) {
			@Override
			public Map<String, String> getHeaders() {
				return VolleyRequestBuilder.this.getHeaders();
			}

			@Override
			public Map<String, String> getParams() {
				return VolleyRequestBuilder.this.getBodyParams();
			}
		};
	}
}
