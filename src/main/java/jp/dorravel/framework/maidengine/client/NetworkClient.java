/*
 * Fetches JSON text and binary files over one Volley request queue and writes successful responses
 * into a local cache through Storage. Each request is built by the current builder factory, tagged
 * with this client and added to the queue made in the constructor, so start, stop and cancelAll
 * act on every request issued here. Binary downloads all go through requestBinary: requestParallel
 * queues every map entry at once, while requestSequence chains them one by one, and both report
 * progress and one final outcome to a ResourceLoaderListener. Helpers check free cache space and
 * whether cached files already exist.
 */
package jp.dorravel.framework.maidengine.client;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RequestQueue.RequestFilter;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Pattern;

import jp.dorravel.framework.maidengine.R;
import jp.dorravel.framework.maidengine.model.json.ProxyJson;
import jp.dorravel.framework.maidengine.util.Storage;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

public class NetworkClient {
	/**
	 * DOTALL lets the middle span newlines; the pattern only checks that the first non-blank
	 * character is { or [ and the last is } or ], without pairing them, so "{ ]" matches.
	 */
	private static final Pattern JSON_REGEX = Pattern.compile("^\\s*(\\{|\\[).*(\\}|\\])\\s*$", Pattern.DOTALL);

	public NetworkClient(Context context) {
		mContext = context;
		mQueue = Volley.newRequestQueue(mContext);
		mRequestBuilderFactory = new VolleyRequestBuilderFactory(mContext);
		// init runs as the last constructor step, so an override in a subclass runs before that
		// subclass's own field initializers.
		init();
	}

	protected void init() {
 
		AppLog.logd(AppLogChannel.NETWORK, "[network_client] init");
 
	}

	/**
	 * Every request method calls getRequestBuilderFactory().create() afresh, so a replaced factory
	 * affects only requests issued after this call.
	 */
	protected NetworkClient setRequestBuilderFactory(VolleyRequestBuilderFactory factory) {
		mRequestBuilderFactory = factory;
		return this;
	}

	protected VolleyRequestBuilderFactory getRequestBuilderFactory() {
		return mRequestBuilderFactory;
	}

	protected Context getContext() {
		return mContext;
	}

	public NetworkClient start() {
		mQueue.start();
		return this;
	}

	public NetworkClient stop() {
		mQueue.stop();
		return this;
	}

	public NetworkClient cancelAll() {
		// Accepting every request cancels all of them in the queue, whatever their tag.
		mQueue.cancelAll(new RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});
		return this;
	}

	public NetworkClient requestJson(String url, final String saveCachePath, final Listener<String> callbackOnSuccess,
			final ErrorListener callbackOnError) {
		Listener<String> listener = new Listener<String>() {

			@Override
			public void onResponse(String response) {

				AppLog.logd(AppLogChannel.NETWORK, "[network_client] json response came : %s", response);
				// Only bodies that pass the full JSON check are cached and forwarded; any other
				// body goes to the error callback and nothing is written.
				if (isJsonResponse(response)) {
					Storage.saveLocalCache(mContext, saveCachePath, response.getBytes());
					callbackOnSuccess.onResponse(response);
				} else {
					AppLog.loge(AppLogChannel.NETWORK,
									"[network_client] response is not json. ->(" + response + ") @%s", url);
					callbackOnError.onErrorResponse(
							new VolleyError(String.format("response is not json. %s", response)));
 
					return;
				}
			}
		};

		try {
			// A build failure is reported through callbackOnError synchronously, before this
			// method returns, and nothing is queued.
			StringRequest request = getRequestBuilderFactory().create().setUrlBase(url)
					.createStringRequest(listener, callbackOnError);

			setRequestPolicy(request);
			mQueue.add(request);
		} catch (VolleyRequestBuildException e) {
			e.printStackTrace();
			callbackOnError.onErrorResponse(new VolleyError("request build failed url: " + url));
 
		}

		return this;
	}

	public <T extends ProxyJson> NetworkClient requestProxyJson(final Class<T> clazz, String url, final String saveCachePath,
			final Listener<T> callbackOnSuccess, final ErrorListener callbackOnError) {
		Listener<String> listener = new Listener<String>() {

			@Override
			public void onResponse(String response) {

				AppLog.logd(AppLogChannel.NETWORK, "[network_client] json response came : %s", response);

				try {
					// Checks run in a fixed order: a maintenance flag wins over an error, and the
					// cache is written only when neither is set; a JsonSyntaxException from
					// parsing becomes an error callback.
					T json = ProxyJson.parse(response, clazz);
					if (json.isMaintenance()) {
					 
						AppLog.logd(AppLogChannel.NETWORK,
								"[network_client] is maintenance");
 
						callbackOnError.onErrorResponse(
								new VolleyError("[network_client][error] now maintenance"));
					} else if (json.hasError()) {
						String result = String.format("[network_client][error] has error %s", json.getError());

						AppLog.logd(AppLogChannel.NETWORK, result);
 
						callbackOnError.onErrorResponse(new VolleyError(result));

					} else {
						// A null path means the parsed result is delivered without caching.
						if (saveCachePath != null) {
							Storage.saveLocalCache(mContext, saveCachePath, response.getBytes());
						}

						AppLog.logd(AppLogChannel.NETWORK,
								"[network_client] parsed json : %s", json.toString());
 
						callbackOnSuccess.onResponse(json);
					}
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
					callbackOnError
							.onErrorResponse(new VolleyError("[network_client][error] failed to parse json."));
				}
			}
		};

		try {
			StringRequest request = getRequestBuilderFactory().create().setUrlBase(url)
					.createStringRequest(listener, callbackOnError);

			setRequestPolicy(request);
			mQueue.add(request);
		} catch (VolleyRequestBuildException e) {
			e.printStackTrace();
			callbackOnError.onErrorResponse(new VolleyError("request build failed url: " + url));

		}

		return this;
	}

	public NetworkClient requestBinary(final String url, final String saveCachePath, final ResourceLoaderListener callbackListener) {
		Listener<byte[]> listener = new Listener<byte[]>() {

			@Override
			public void onResponse(byte[] response) {
			 
				// The bytes are saved before onSuccess, so the listener can read the cached file
				// at once.
				AppLog.logd(AppLogChannel.NETWORK, "[200] %s", url);
				Storage.saveLocalCache(mContext, saveCachePath, response);
				callbackListener.onSuccess(url);
			}
		};

		ErrorListener errorListener = new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				

				AppLog.logd(AppLogChannel.NETWORK, "[xxx] %s", url);
				AppLog.loge(AppLogChannel.NETWORK, "[error] request failure : %s", error.toString());
 
				callbackListener.onError(url);
			}
		};

		try {
			ByteArrayRequest request = getRequestBuilderFactory().create().setUrlBase(url)
					.createByteArrayRequest(listener, errorListener);

			setRequestPolicy(request);
			mQueue.add(request);
		} catch (VolleyRequestBuildException e) {
			e.printStackTrace();
			// Build failures report the same url through onError as network failures do, but
			// synchronously.
			callbackListener.onError(url);
		}

		return this;
	}

	public NetworkClient requestParallel(final Map<String, String> urlAndSaveCachePath, final ResourceLoaderListener listener) {

		// An empty map succeeds at once with a fixed message instead of a url, and onProgress is
		// never called.
		if (urlAndSaveCachePath.size() <= 0) {
			// success count report.
			listener.onSuccess("No download url");
		} else {
			// One shared listener counts completions under its own lock. With three entries,
			// progress goes (1,3), (2,3), (3,3), then onSuccess gets whichever url finished last.
			// A failed entry is never counted, so after any error the final onSuccess cannot fire;
			// only the first error is forwarded.
			final ResourceLoaderListener eachResponseListener = new ResourceLoaderListener() {
				private int counts = 0;
				private boolean isErrorAlreadyNotify = false;

				@Override
				public void onSuccess(String url) {
					synchronized (this) {
						counts++;

						AppLog.logd(AppLogChannel.NETWORK,
								"[network_client] progress %d %d", counts,
								urlAndSaveCachePath.size());

						listener.onProgress(counts, urlAndSaveCachePath.size());
						if (counts >= urlAndSaveCachePath.size()) {
							// success count report.
							listener.onSuccess(url);
						}
					}
				}

				@Override
				public void onError(String url) {
					
					AppLog.loge(AppLogChannel.NETWORK,
							"[error] parallel request failure : %s", url);

					if (isErrorAlreadyNotify == false) {
						isErrorAlreadyNotify = true;
						listener.onError(url);
					}
				}

				@Override
				public void onProgress(int count, int max) {
				}
			};

			// The loop reads the captured map rather than the params argument and only queues
			// requests on the background thread; responses arrive later through
			// eachResponseListener.
			AsyncTask<Map<String, String>, Void, Void> backgroundPostTask = new AsyncTask<Map<String, String>, Void, Void>() {
				@Override
				protected Void doInBackground(Map<String, String>... params) {
					for (Entry<String, String> entry : urlAndSaveCachePath.entrySet()) {
						String url = entry.getKey();
						String path = entry.getValue();
						requestBinary(url, path, eachResponseListener);
					}
					return null;
				}
			};
			backgroundPostTask.execute(urlAndSaveCachePath);
		}

		return this;
	}

	public NetworkClient requestSequence(final Map<String, String> urlAndSaveCachePath, final ResourceLoaderListener listener) {

		if (urlAndSaveCachePath.size() <= 0) {
			// success count report.
			listener.onSuccess("No download url");
		} else {

			// Copying the entries fixes their order, so position can index the next download.
			final List<Entry<String, String>> list = new ArrayList<Entry<String, String>>();
			for (Entry<String, String> entry : urlAndSaveCachePath.entrySet()) {
				list.add(entry);
			}

			// position counts finished downloads and is also the index of the next entry. With two
			// entries, the first success sets position to 1, reports (1,2) and requests entry 1;
			// the second sets it to 2, reports (2,2) and calls onSuccess. An error queues nothing
			// further, so the chain stops there.
			ResourceLoaderListener eachResponseListener = new ResourceLoaderListener() {
				int position = 0;

				@Override
				public void onSuccess(String requestedUrl) {
					position++;
					listener.onProgress(position, list.size());

					if (position >= list.size()) {
						// success count report.
						listener.onSuccess(requestedUrl);
					} else {
						String url = list.get(position).getKey();
						String savePath = list.get(position).getValue();
						requestBinary(url, savePath, this);
					}
				}

				@Override
				public void onError(String url) {
					AppLog.loge(AppLogChannel.NETWORK,
							"[error] sequence request failure : %s", url);
					listener.onError(url);
				}

				@Override
				public void onProgress(int count, int max) {
				}
			};

			// The size check above guarantees entry 0 exists.
			String url = list.get(0).getKey();
			String path = list.get(0).getValue();
			requestBinary(url, path, eachResponseListener);
		}

		return this;
	}

	/**
	 * Cheap tests come first: null or under two characters is false, then the exact first and last
	 * characters, then the regex, and last a full Gson parse whose exceptions leave false. Because
	 * startsWith tests the very first character, " {}" fails while "{}" passes.
	 */
	public boolean isJsonResponse(String json) {
		boolean isJson = false;

		if (json != null && json.length() >= 2) {
			if ((json.startsWith("{") && json.endsWith("}")) || (json.startsWith("[") && json.endsWith("]"))) {
				if(JSON_REGEX.matcher(json).find()) {
					try {
						Gson gson = new Gson();
						gson.fromJson(json, Object.class);
						isJson = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return isJson;
	}

	protected void setRequestPolicy(Request request) {
		// The tag marks each request as issued by this client.
		request.setTag(this);
	}

	protected boolean checkCleanup() {
		// If space is short the whole cache is cleared, then space is checked again; false means
		// even an empty cache is not enough.
		if (Storage.hasEnoughCacheSpace(mContext, Storage.THRESH_ENOUGTH_CACHE_SIZE) == false) {

			AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] less cache space. force to clear.");
 
			Storage.clearCache(mContext);
		}

		if (Storage.hasEnoughCacheSpace(mContext, Storage.THRESH_ENOUGTH_CACHE_SIZE) == false) {

			// The message text comes from the app's string resources, so it follows the device
			// locale.
			AppLog.loge(AppLogChannel.NETWORK, "[resource_loader] %s",
					mContext.getString(R.string.__maidengine_error_not_enough_cache_space));
 
			return false;
		}
		return true;
	}

	/**
	 * An empty collection gives true; the loop stops at the first missing path and logs only that
	 * one.
	 */
	protected boolean isExistAllDownloadedCache(Collection<String> savePathes) {
		boolean allExist = true;
		for (String savePath : savePathes) {
			if (Storage.hasLocalCache(mContext, savePath) == false) {
				allExist = false;
				AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] un-exist : %s",
						savePath);

				break;
			}
		}
		return allExist;
	}

	/**
	 * Used for cache storage and for resource strings.
	 */
	private Context mContext;
	/**
	 * Created once in the constructor and shared by every request this client issues.
	 */
	private RequestQueue mQueue;

	private VolleyRequestBuilderFactory mRequestBuilderFactory;
}
