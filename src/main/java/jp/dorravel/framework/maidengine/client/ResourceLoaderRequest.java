/*
 * Holds the settings for loading story data and static resources, and turns them into download
 * URLs, local save paths and validity checks. A subclass supplies the request factory through
 * getFactory, and create fills an existing request's host, version and path list from a proxy
 * resource list. getBinaryRequestUrl builds each URL, while getBinaryRequestUrlAndSavePathMap and
 * getUnzipPathList drop what Storage already holds locally. The isValidRequestFor methods combine
 * the single checks, so a caller can test a request before using it for static resources or for an
 * adventure.
 */
package jp.dorravel.framework.maidengine.client;

import android.content.Context;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;
import jp.dorravel.framework.maidengine.model.json.ProxyResourceListJson;
import jp.dorravel.framework.maidengine.util.Storage;

/**
 * リソースロードに使用するデータをまとめたモデルクラス。
 */
public abstract class ResourceLoaderRequest extends JsonSerializeObject {
    @Expose
    private String staticResourceHostUrl;
    @Expose
    private String storyJsonUrl;
    @Expose
    private String offsetJsonUrl;
    @Expose
    private String resourceListJsonUrl;
    @Expose
    private String storyId;
    /**
     * Zero, the int default, counts as unset in isValidStaticResourceUrl.
     */
    @Expose
    private int staticVersion;
    @Expose
    private String zipPassword;
    @Expose
    private List<String> staticResourcePathList;

    public String getStaticResourceHostUrl() {
        return staticResourceHostUrl;
    }

    public void setStaticResourceHostUrl(String staticResourceHostUrl) {
        this.staticResourceHostUrl = staticResourceHostUrl;
    }

    public String getStoryJsonUrl() {
        return storyJsonUrl;
    }

    public void setStoryJsonUrl(String storyJsonUrl) {
        this.storyJsonUrl = storyJsonUrl;
    }

    public String getOffsetJsonUrl() {
        return offsetJsonUrl;
    }

    public void setOffsetJsonUrl(String offsetJsonUrl) {
        this.offsetJsonUrl = offsetJsonUrl;
    }

    public String getResourceListJsonUrl() {
        return resourceListJsonUrl;
    }

    public void setResourceListJsonUrl(String resourceListJsonUrl) {
        this.resourceListJsonUrl = resourceListJsonUrl;
    }

    public String getStoryId() {
        return storyId;
    }

    public void setStoryId(String storyId) {
        this.storyId = storyId;
    }

    public int getStaticVersion() {
        return staticVersion;
    }

    public void setStaticVersion(int staticVersion) {
        this.staticVersion = staticVersion;
    }

    public String getZipPassword() {
        return zipPassword;
    }

    public void setZipPassword(String zipPassword) {
        this.zipPassword = zipPassword;
    }

    public List<String> getStaticResourcePathList() {
        return staticResourcePathList;
    }

    public void setStaticResourcePathList(List<String> staticResourcePathList) {
        this.staticResourcePathList = staticResourcePathList;
    }

    /**
     * 実装側。Requestの作成に使用するRequestBulderFactoryを取得する。
     */
    public abstract VolleyRequestBuilderFactory getFactory();

    /**
     * 静的リソースのリクエスト生成に必要な情報だけ指定されたResourceLoaderRequestを取得する。
     *
     * @param request ResourceLoaderRequest
     * @param json    ProxyResourceList
     * @param factory リクエスト生成クラス
     * @return ResourceLoaderRequest
     * @throws IllegalArgumentException
     */
    public static ResourceLoaderRequest create(ResourceLoaderRequest request, ProxyResourceListJson json, VolleyRequestBuilderFactory factory)
            throws IllegalArgumentException {
        // Changes and returns the passed request rather than a new one, and only its host, version
        // and path list change. Both checks run before any field is set, so a failed call leaves
        // the request untouched.
        if (json == null || json.getContent() == null) {
            throw new IllegalArgumentException("[resource_loader_request] illegal proxy resource list json.");
        }
        if (factory == null) {
            throw new IllegalArgumentException("[resource_loader_request] factory should not be null");
        }

        request.setStaticResourceHostUrl(json.getStaticHostname());
        request.setStaticVersion(json.getStaticVersion());
        request.setStaticResourcePathList(json.getContent().getResourcePathList());

        return request;
    }

    protected ResourceLoaderRequest() {
    }

    /**
     * Strings and the version are shared as they are, but a set path list is copied into a new
     * ArrayList, so later changes to either list do not affect the other; an unset one stays null.
     */
    public ResourceLoaderRequest(ResourceLoaderRequest request) {
        this.staticResourceHostUrl = request.staticResourceHostUrl;
        this.storyJsonUrl = request.storyJsonUrl;
        this.offsetJsonUrl = request.offsetJsonUrl;
        this.resourceListJsonUrl = request.resourceListJsonUrl;
        this.storyId = request.storyId;
        this.staticVersion = request.staticVersion;
        this.zipPassword = request.zipPassword;
        this.staticResourcePathList = request.staticResourcePathList == null ? null : new ArrayList<>(request.staticResourcePathList);
    }

    /**
     * When host and path are set, joins host, version and path with exactly one slash at each
     * joint. E.g. host "h/", version 3 and path "img/a.png" give "h/3/img/a.png", and path
     * "/img/a.png" gives the same.
     */
    public String getBinaryRequestUrl(String path) {
        StringBuilder builder = new StringBuilder();

        String host = getStaticResourceHostUrl();
        builder.append(host);
        if (host == null || !host.endsWith("/")) {
            builder.append("/");
        }

        int version = getStaticVersion();
        builder.append(version);
        if (path != null && !path.startsWith("/")) {
            builder.append("/");
        }


        builder.append(path);

        return builder.toString();
    }

    public String getResourceListJsonFilePath(String storyId) {
        return String.format("json/%s_resource.json", storyId);
    }

    public String getStoryJsonFilePath(String storyId) {
        return String.format("json/%s.json", storyId);
    }

    public String getMainStoryListJsonFilePath() {
        return "json/main_story_list.json";
    }

    public String getQrPreviewJsonFilePath() {
        return "json/qr_preview.json";
    }

    public String getOffsetJsonFilePath() {
        return "json/offset.json";
    }

    /**
     * Maps each download URL to the relative path it is cached under, keeping only paths Storage
     * does not already hold locally. A fully cached list gives an empty map, and a path listed
     * twice yields one entry because its URL is the same key.
     */
    public Map<String, String> getBinaryRequestUrlAndSavePathMap(Context context, List<String> pathList) {
        Map<String, String> result = new HashMap<>();
        for (String urlPath : pathList) {
            String url = getBinaryRequestUrl(urlPath);
            String saveCachePath = urlPath;
            if (!Storage.hasLocalCache(context, saveCachePath)) {
                result.put(url, saveCachePath);
            }
        }
        return result;
    }

    /**
     * Returns, in input order, the zip paths whose unpacked file is not yet cached; non-zip paths
     * are dropped, so the result is a subsequence of the input.
     */
    public List<String> getUnzipPathList(Context context, List<String> zipPathList) {
        List<String> result = new ArrayList<String>();
        for (String zipPath : zipPathList) {
            if (Storage.isZipFile(zipPath)) {
                String unzipFilePath = Storage.getUnzipFilePath(zipPath);
                if (!Storage.hasLocalCache(context, unzipFilePath)) {
                    result.add(zipPath);
                }
            }
        }
        return result;
    }

    public boolean isValidFactory() {
        return getFactory() != null;
    }

    public boolean isValidJsonUrl() {
        return (getStoryJsonUrl() != null) && (getOffsetJsonUrl() != null) && (getResourceListJsonUrl() != null);
    }

    public boolean isValidStoryId() {
        return (getStoryId() != null);
    }

    /**
     * Passes null as story id because only whether a path comes back matters. String.format turns
     * null into the text "null", so the base methods always return a path and this is false only
     * when a subclass override returns null.
     */
    public boolean isValidSaveLocation() {
        return (getStoryJsonFilePath(null) != null) &&
                (getOffsetJsonFilePath() != null) &&
                (getResourceListJsonFilePath(null) != null) &&
                (getMainStoryListJsonFilePath() != null) &&
                (getQrPreviewJsonFilePath() != null);
    }

    /**
     * Needs a nonzero version and a host, both of which getBinaryRequestUrl puts into every
     * resource URL.
     */
    public boolean isValidStaticResourceUrl() {
        return (getStaticVersion() != 0) && (getStaticResourceHostUrl() != null);
    }

    public boolean isValidZipSetting() {
        return (getZipPassword() != null);
    }

    public boolean isValidStaticResourcePathList() {
        return (getStaticResourcePathList() != null);
    }

    /**
     * Static downloads need the host, version and path list but no JSON URLs or story id; both
     * combined checks require the factory and zip password.
     */
    public boolean isValidRequestForStaticResource() {
        return isValidFactory() &&
                isValidStaticResourceUrl() &&
                isValidZipSetting() &&
                isValidStaticResourcePathList();
    }

    /**
     * Adventure loading instead needs the three JSON URLs, the story id and the save paths.
     */
    public boolean isValidRequestForAdventure() {
        return isValidFactory() &&
                isValidJsonUrl() &&
                isValidStoryId() &&
                isValidSaveLocation() &&
                isValidZipSetting();
    }
}
