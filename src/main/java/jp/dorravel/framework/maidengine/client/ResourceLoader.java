/*
 * Downloads and caches the JSON files and binary resources a story needs, building on
 * NetworkClient with save paths taken from a lazily built FrameworkConfig. Single JSON fetches
 * pass a URL, a save path and listeners to the inherited requestJson or requestProxyJson. The
 * combined entry points chain these calls, so each step starts only from the previous step's
 * success callback and the chain ends in a resource list. Resource downloads skip paths already in
 * the local cache and fetch the rest through requestParallel. They then check that every save path
 * exists and unzip archives whose extracted file is missing, reporting through a
 * ResourceLoaderListener. Combined entry points first run checkCleanup or a validity check on the
 * request, and those driven by a ResourceLoaderRequest install its builder factory before queuing
 * anything.
 */
package jp.dorravel.framework.maidengine.client;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dorravel.framework.maidengine.FrameworkConfig;
import jp.dorravel.framework.maidengine.model.json.ProxyQrPreviewJson;
import jp.dorravel.framework.maidengine.model.json.ProxyResourceListJson;
import jp.dorravel.framework.maidengine.model.json.ResourceListJson;
import jp.dorravel.framework.maidengine.util.Storage;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

/**
 * リソースを管理するクライアントクラスです。
 *
 * @see NetworkClient
 */
public class ResourceLoader extends NetworkClient {
    /**
     * Stays null until the first getConfig call builds it through createConfig.
     */
    private FrameworkConfig mConfig;
    /**
     * Shared instance returned by getInstance. It is created on the first call and never replaced,
     * so the contexts passed by later calls are ignored.
     */
    private static ResourceLoader mInstance;
    /**
     * Separate object returned by getBackgroundInstance, so it never shares instance fields such
     * as mConfig with mInstance.
     */
    private static ResourceLoader mBackgroundInstance;

    protected ResourceLoader(Context context) {
        super(context);
    }

    /**
     * Subclasses can override this to supply a different FrameworkConfig. getConfig calls it at
     * most once per instance.
     */
    protected FrameworkConfig createConfig() {
        return new FrameworkConfig();
    }

    public FrameworkConfig getConfig() {
        // The first caller builds the config, and every later call returns that same object.
        if (mConfig==null) {
            mConfig = createConfig();
        }
        return mConfig;
    }

    public static ResourceLoader getInstance(Context applicationContext){
        // Activity contexts are refused with a RuntimeException because the instance is kept in a
        // static field and would hold the Activity for the life of the process.
        if (applicationContext instanceof Activity){
            throw new RuntimeException("Resource Loader should be use on applicationContext. DON'T use activity context.");
        }
        // The instance is created only once, so the context given on any later call is not used.
        if (mInstance == null) {
            mInstance = new ResourceLoader(applicationContext);
        }
        return mInstance;
    }

    public static ResourceLoader getBackgroundInstance(Context applicationContext){
        if (applicationContext instanceof Activity){
            throw new RuntimeException("Resource Loader should be use on applicationContext. DON'T use activity context.");
        }
        if (mBackgroundInstance == null) {
            mBackgroundInstance = new ResourceLoader(applicationContext);
        }
        return mBackgroundInstance;
    }

    /**
     * 毎回インスタンスを作り直す場合に使用します。
     */
    public static ResourceLoader create(Context applicationContext) {
        // Unlike getInstance, this returns a fresh object on every call, with its own config and
        // factory state.
        return new ResourceLoader(applicationContext);
    }

    @Override
    protected void init() {
        // Base setup runs first. The factory is then replaced with one built from the same
        // Context, and it stays in use until a later setRequestBuilderFactory call, such as the
        // ones made by requestStaticResource or requestAdventure.
        super.init();
        setRequestBuilderFactory(new YogaRequestBuilderFactory(getContext()));
    }

    public ResourceLoader requestStoryJson(final String storyId, String storyJsonUrl, final Response.Listener<String> callbackOnSuccess, final Response.ErrorListener callbackOnError) {
        // The save path is keyed by storyId, so each story has its own saved story JSON.
        final String savePath = getConfig().getStoryJsonFilePath(storyId);

        // The success listener is wrapped, so the response's "content" member is written to
        // savePath before callbackOnSuccess runs.
        requestJson(storyJsonUrl, savePath, contentSavingListener(savePath, callbackOnSuccess, callbackOnError), callbackOnError);
        return this;
    }

    public ResourceLoader requestOffsetJson(String offsetJsonUrl, final Response.Listener<String> callbackOnSuccess, final Response.ErrorListener callbackOnError) {
        // The offset JSON has a single save path that is not keyed by story.
        final String savePath = getConfig().getOffsetJsonFilePath();

        requestJson(offsetJsonUrl, savePath, contentSavingListener(savePath, callbackOnSuccess, callbackOnError), callbackOnError);
        return this;
    }

    /**
     * Wraps callbackOnSuccess: the response's "content" member is saved at savePath before the
     * full response text is handed on.
     */
    private Response.Listener<String> contentSavingListener(final String savePath, final Response.Listener<String> callbackOnSuccess, final Response.ErrorListener callbackOnError) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String stringJson) {
                // "{}" is the shortest possible JSON object, so null or shorter text is reported
                // as an error without parsing.
                if (stringJson!=null && stringJson.length()>=2) {
                    JsonParser parser = new JsonParser();
                    // A top level that does not parse or is not a JSON object is reported as an
                    // error; a missing "content" makes element null, and Gson writes it as
                    // "null".
                    JsonElement element;
                    try {
                        element = ((JsonObject) parser.parse(stringJson)).get("content");
                    } catch (JsonParseException | ClassCastException e) {
                        callbackOnError.onErrorResponse(new VolleyError("illegal json response"));
                        return;
                    }
                    Gson gson = new Gson();
                    // For example, a response {"content":{"a":1}} saves the bytes of {"a":1},
                    // while callbackOnSuccess still receives the whole response text.
                    String result = gson.toJson(element);
                    Storage.saveLocalCache(getContext(), savePath, result.getBytes());
                    // Success is reported only after the call that writes the cache has returned.
                    callbackOnSuccess.onResponse(stringJson);
                }
                else {
                    callbackOnError.onErrorResponse(new VolleyError("illegal json response"));
                }
            }
        };
    }

    public ResourceLoader requestResourceListJson(String storyId, String resourceJsonUrl, Response.Listener<ProxyResourceListJson> callbackOnSuccess, Response.ErrorListener callbackOnError) {
        // Keyed by storyId, like the story JSON.
        final String savePath = getConfig().getResourceListJsonFilePath(storyId);
        AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] requestResourceJson url:%s, savePath:%s", resourceJsonUrl, savePath);
        // The class argument sets the type that callbackOnSuccess receives.
        requestProxyJson(ProxyResourceListJson.class, resourceJsonUrl, savePath, callbackOnSuccess, callbackOnError);
        return this;
    }

    public ResourceLoader requestMainStoryListJson(String mainStoryListJsonUrl, Response.Listener<String> callbackOnSuccess, Response.ErrorListener callbackOnError) {
        final String savePath = getConfig().getMainStoryListJsonFilePath();
        // The listener is passed straight through, unlike for the story and offset JSON, so no
        // "content" member is extracted here.
        requestJson(mainStoryListJsonUrl, savePath, callbackOnSuccess, callbackOnError);
        return this;
    }

    public ResourceLoader requestQrPreviewJson(
        String qrPreviewJsonUrl,
        Response.Listener<ProxyQrPreviewJson> callbackOnSuccess,
        Response.ErrorListener callbackOnError
    ) {
        final String savePath = getConfig().getQrPreviewJsonFilePath();
        requestProxyJson(ProxyQrPreviewJson.class, qrPreviewJsonUrl, savePath, callbackOnSuccess, callbackOnError);
        return this;
    }

    /**
     * Builds a download plan whose keys are full URLs and whose values are the cache paths to save
     * them under, including only paths with no local cache. For example, resourceUrl "base/" with
     * paths ["a.png","b.zip"], where a.png is already cached, gives {"base/b.zip" -> "b.zip"}.
     */
    public Map<String, String> getResourceUrlMap(String resourceUrl, List<String> pathList) {
        Map<String, String> result = new HashMap<String, String>();

        for (String urlPath : pathList) {
            // No separator is inserted, so resourceUrl has to end with whatever the paths expect
            // in front of them.
            String url = resourceUrl + urlPath;
            String saveCachePath = urlPath;
            if (!Storage.hasLocalCache(getContext(), saveCachePath)) {
                // Duplicate paths produce the same key and collapse into one entry.
                result.put(url, saveCachePath);
            }
        }
        return result;
    }


    /**
     * Lists zip paths whose extracted file is not yet cached and leaves out non-zip paths and
     * archives already extracted. An archive whose extract was deleted is therefore listed again.
     */
    public List<String> getUnzipList(List<String> pathList) {
        List<String> result = new ArrayList<String>();

        for (String cachePath : pathList) {
            if (Storage.isZipFile(cachePath)) {
                String unzipFilePath = Storage.getUnzipFilePath(cachePath);
                if (!Storage.hasLocalCache(getContext(), unzipFilePath)) {
                    result.add(cachePath);
                }
            }
        }
        return result;
    }

    public ResourceLoader requestResource(ResourceListJson resourceListJson, String resourceUrl, ResourceLoaderListener listener, String zipPassPhrase) {
        // A null list is an error, reported with a null url.
        if (resourceListJson == null) {
            AppLog.loge(AppLogChannel.NETWORK, "[resource_loader] json is null.");
            listener.onError(null);
        } else {
            List<String> resourceUrlPathArray = resourceListJson.getResourcePathList();

            // Having nothing to download counts as success and is reported with a null url, even
            // though it is logged at error level.
            if (resourceUrlPathArray == null || resourceUrlPathArray.isEmpty()) {
                AppLog.loge(AppLogChannel.NETWORK, "[resource_loader] no resource url");
                listener.onSuccess(null);
            } else {
                // Both lists are built from the same path list, so an archive that is already
                // cached, and so not downloaded again, is still unzipped if its extract is
                // missing.
                Map<String, String> resourceUrlMap = getResourceUrlMap(resourceUrl, resourceUrlPathArray);
                List<String> zipFileList = getUnzipList(resourceUrlPathArray);
                return requestResource(resourceUrlMap, zipFileList, listener, zipPassPhrase);
            }
        }
        return this;
    }

    /**
     * Wraps listener so that its onSuccess waits until the downloads are verified and the archives
     * extracted. Errors and progress pass through unchanged.
     */
    private ResourceLoader requestResource(final Map<String, String> resourceUrlMap, final List<String> zipFileList, final ResourceLoaderListener listener, final String zipPassPhrase) {
        ResourceLoaderListener downloadFilesVerifyListener = new ResourceLoaderListener() {
            @Override
            public void onSuccess(final String url) {
                // A success from requestParallel is checked with isExistAllDownloadedCache over
                // every save path in the map. If that check fails, the success becomes onError
                // with the same url.
                if (!isExistAllDownloadedCache(resourceUrlMap.values())) {
                    AppLog.loge(AppLogChannel.NETWORK, "[resource_loader] download complete but un-exist resource");
                    listener.onError(url);
                } else {
                    // Extraction reports its outcome through onFinish, which turns true into
                    // onSuccess and false into onError.
                    boolean isSuccessUnzip = Storage.unzipCacheFileParallel(getContext(), zipFileList, zipPassPhrase, new Storage.CallbackWithResult() {
                        @Override
                        public void onFinish(boolean result) {
                            if (result) {
                                listener.onSuccess(url);
                            } else {
                                listener.onError(url);
                            }
                        }
                    });
                    // A false return from unzipCacheFileParallel also reports onError here,
                    // separately from any onFinish call.
                    if (!isSuccessUnzip) {
                        AppLog.loge(AppLogChannel.NETWORK, "[resource_loader] unzip failure");
                        listener.onError(url);
                    }
                    AppLog.logd(AppLogChannel.NETWORK, "unzip Success : " + isSuccessUnzip);
                }
            }

            @Override
            public void onError(String url) {
                listener.onError(url);
            }

            @Override
            public void onProgress(int count, int max) {
                listener.onProgress(count, max);
            }
        };
        // Only the map's entries are requested, so paths already cached never reach
        // requestParallel.
        requestParallel(resourceUrlMap, downloadFilesVerifyListener);
        return this;
    }

    public boolean requestStaticResource(ResourceLoaderRequest request, final ResourceLoaderListener listener, boolean versionUpCacheClear) {
        boolean result = false;
        // An invalid request returns false and reports onError(null) without touching the cache.
        if (request.isValidRequestForStaticResource()) {
            if (versionUpCacheClear) {
                // With true, the cache clean-up for the request's static version runs before the
                // path lists are built, so the lists reflect the cleaned cache.
                Storage.updateCacheWithClean(getContext(), request.getStaticVersion());
            }
            // The request's factory replaces the current one on this loader and stays in place for
            // later requests too.
            setRequestBuilderFactory(request.getFactory());
            List<String> staticPathList = request.getStaticResourcePathList();
            // Here the request, not getResourceUrlMap or getUnzipList, decides which files are
            // downloaded and unzipped.
            Map<String, String> resourceUrlMap = request.getBinaryRequestUrlAndSavePathMap(getContext(),staticPathList);
            List<String> unzipPathList = request.getUnzipPathList(getContext(), staticPathList);
            requestResource(resourceUrlMap, unzipPathList, listener, request.getZipPassword());
            // true only means the downloads were queued; the outcome arrives through listener.
            result = true;
        } else {
            AppLog.loge(AppLogChannel.NETWORK, "[resource_loader] invalid request");
            listener.onError(null);
        }
        return result;
    }


    /**
     * ストーリー情報と素材一覧の json を取得し、その中の resource の url を収集して一括でダウンロードします。
     * json の取得に失敗した場合はリソースのダウンロードは行われずに、
     * ResourceLoaderListener の onError を呼び出します。
     * @param storyId  json をダウンロードするストーリー id
     * @param storyJsonUrl  ストーリーの json ファイルの url
     * @param resourceUrl  リソースのベース URL
     * @param resourceJsonUrl  素材一覧の json の URL
     * @param resourcePassword  zip 展開用のパスワード
     * @param listener  リソースのダウンロード状況を受け取るリスナー
     * @return  リクエストを開始した場合は true、キャッシュの確保に失敗した場合は false を返します。
     */
    public boolean requestStoryAndResource(final String storyId, final String storyJsonUrl,
                                           final String resourceUrl, final String resourceJsonUrl,
                                           final String resourcePassword,
                                           final ResourceLoaderListener listener) {
        AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] requestStoryAndResource");
        boolean requestSucceeded = false;
        // When checkCleanup fails, listener gets a message string instead of a URL and no request
        // is made.
        if (!checkCleanup()) {
            AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] cleanup failed.");
            listener.onError("cache is not enough");
        } else {
            requestStoryJson(storyId, storyJsonUrl, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] requestStory success");
                            // The resource list is requested only after the story JSON has
                            // succeeded, so both JSON files are handled before any resource
                            // download starts.
                            requestResourceListJson(storyId, resourceJsonUrl,
                                    new Response.Listener<ProxyResourceListJson>() {
                                        @Override
                                        public void onResponse(ProxyResourceListJson json) {
                                            // A null content reaches requestResource, which
                                            // reports onError(null).
                                            requestResource(json.getContent(), resourceUrl, listener, resourcePassword);
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError volleyError) {
                                            AppLog.loge(AppLogChannel.NETWORK, "[resource_loader] error resource list json");
                                            // A failed list fetch reports storyJsonUrl, the same
                                            // value reported when the story fetch fails.
                                            listener.onError(storyJsonUrl);
                                        }
                                    });
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            listener.onError(storyJsonUrl);
                        }
                    }
            );
            // true means the first request was queued, not that the chain has finished.
            requestSucceeded = true;
        }

        return requestSucceeded;
    }


    public boolean requestPrefetchResource(final ResourceLoaderRequest request, final ResourceLoaderListener listener) {
        boolean result;
        // An invalid request returns false without calling the listener.
        if (!request.isValidRequestForAdventure()) {
            result = false;
        }else {
            setRequestBuilderFactory(request.getFactory());
            requestResourceListJson(request.getStoryId(), request.getResourceListJsonUrl(), new Response.Listener<ProxyResourceListJson>() {
                @Override
                public void onResponse(ProxyResourceListJson json) {
                    // This reuses requestStaticResource with versionUpCacheClear false, so a
                    // prefetch never clears the cache because of a version change.
                    requestStaticResource(ResourceLoaderRequest.create(request, json, request.getFactory()), listener, false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Pending requests of this loader are cancelled before the error is reported.
                    cancelAll();
                    listener.onError(request.getResourceListJsonUrl());
                }
            });
            result = true;
        }
        return result;
    }

    public boolean requestOffsetAndStoryAndResource(
        final String offsetUrl,
        final String storyId, final String storyJsonUrl,
        final String resourceUrl, final String resourceJsonUrl, final String resourcePassword,
        final ResourceLoaderListener listener
    ) {
        AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] requestOffsetAndStoryAndResource");
        AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] offsetUrl       : %s", offsetUrl);
        AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] storyId         : %s", storyId);
        AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] storyJsonUrl    : %s", storyJsonUrl);
        AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] resourceUrl     : %s", resourceUrl);
        AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] resourceJsonUrl : %s", resourceJsonUrl);

        boolean requestSucceeded = false;
        // checkCleanup runs here and again inside requestStoryAndResource once the offset JSON
        // arrives.
        if (!checkCleanup()) {
            AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] cleanup failed.");
            listener.onError("cache is not enough");
        } else {
            requestOffsetJson(offsetUrl,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] [200] offset json");
                                // The offset response text is not used here; only the "content"
                                // saved by the wrapping listener remains before the story chain
                                // starts.
                                requestStoryAndResource(storyId, storyJsonUrl,
                                        resourceUrl, resourceJsonUrl, resourcePassword,
                                        listener);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A VolleyError without networkResponse, such as the one built by
                            // contentSavingListener, has no status code to log.
                            if (error!=null && error.networkResponse != null) {
                                AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] [%d] error offset json", error.networkResponse.statusCode);
                            }
                            else {
                                AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] [???] error offset json");
                            }
                            // Whatever the cause, listener receives offsetUrl.
                            listener.onError(offsetUrl);
                        }
                    }
            );
            requestSucceeded = true;
        }

        return requestSucceeded;
    }

    public boolean requestAdventure(final ResourceLoaderRequest request, final ResourceLoaderListener listener) {
        boolean result = false;
        if (!checkCleanup()) {
            AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] cleanup failed.");
            listener.onError("cache is not enough");
        } else {
            // All three JSON steps share this listener, so any failure cancels every pending
            // request of this loader and reports a fixed string instead of the failing URL.
            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    cancelAll();
                    listener.onError("TODO: set url");
                }
            };
            // An invalid request only logs and returns false; listener is never called.
            if (request.isValidRequestForAdventure()) {
                setRequestBuilderFactory(request.getFactory());

                // doInBackground only queues the offset request. Each later step is started from
                // the previous step's success callback.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        requestOffsetJson(request.getOffsetJsonUrl(), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String s) {
                                requestStoryJson(request.getStoryId(), request.getStoryJsonUrl(), new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String s) {
                                        requestResourceListJson(request.getStoryId(), request.getResourceListJsonUrl(), new Response.Listener<ProxyResourceListJson>() {
                                            @Override
                                            public void onResponse(ProxyResourceListJson json) {
                                                // The final step passes true, so the cache is
                                                // cleared for the static version, unlike in
                                                // requestPrefetchResource.
                                                requestStaticResource(ResourceLoaderRequest.create(request, json, request.getFactory()), listener, true);
                                            }
                                        }, errorListener);
                                    }
                                }, errorListener);
                            }
                        }, errorListener);
                        return null;
                    }
                }.execute();
                // true is returned as soon as the task is started, before it has run.
                result = true;
            }else {
                AppLog.loge(AppLogChannel.NETWORK, "[resource_loader] invalid request for adventure");
            }
        }
        return result;
    }

    /*********************************************************************************************
     * Inner Classes private
     *********************************************************************************************/

    /**
     * 3つのjson取得を並列実行するためのwrapper同期クラス
     */
    private abstract class JsonParallelResponseWrapper implements Response.Listener<ProxyResourceListJson>, Response.ErrorListener {
        /**
         * Successes counted so far from both listener kinds. For example, two string successes and
         * one list success make three, which is enough to complete.
         */
        private int counter = 0;
        /**
         * Set only by the list listener. Completion also requires it to be non-null, so three
         * string successes alone never complete.
         */
        private ProxyResourceListJson json = null;
        private ResourceLoaderListener listener = null;
        /**
         * Cleared by the first error, so later errors neither cancel again nor call onError a
         * second time.
         */
        private boolean isFirstError = true;

        public JsonParallelResponseWrapper(ResourceLoaderListener listener) {
            this.listener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (error!=null && error.networkResponse != null) {
                AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] [%d] error (story/offset/resource_list) json", error.networkResponse.statusCode);
            }
            else {
                AppLog.logd(AppLogChannel.NETWORK, "[resource_loader] [???] error (story/offset/resource_list) json");
            }
            synchronized (this) {
                // 最初のエラー以外は無視
                if (isFirstError) {
                    isFirstError = false;
                    // エラーが発生している場合、成功しているstoryやresourceのリクエスト結果を
                    // 全て無かったことにして cancel する
                    cancelAll();
                    listener.onError("TODO: set url");
                }
            }
        }

        final Response.Listener<String> wrapperStringSuccessListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                synchronized (this) {
                    counter ++;
                    // Completion needs both the count and the list. In the order string, string,
                    // list, completion happens when the list arrives.
                    if (counter>= 3 && json!=null) {
                        JsonParallelResponseWrapper.this.onResponse(json);
                    }
                }
            }
        };

        public Response.Listener<String> getWrapperStringSuccessListener() {
            return wrapperStringSuccessListener;
        }

        final Response.Listener<ProxyResourceListJson> wrapperJsonSuccessListener = new Response.Listener<ProxyResourceListJson>() {
            @Override
            public void onResponse(ProxyResourceListJson proxyResourceListJson) {
                synchronized (this) {
                    // The list is stored before counting, so whichever of the three responses
                    // arrives last triggers onResponse.
                    json = proxyResourceListJson;
                    counter++;
                    if (counter >= 3 && json != null) {
                        JsonParallelResponseWrapper.this.onResponse(json);
                    }
                }
            }
        };

        public Response.Listener<ProxyResourceListJson> getWrapperJsonSuccessListener() {
            return wrapperJsonSuccessListener;
        }
    }
}
