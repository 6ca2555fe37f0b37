/*
 * Common envelope for proxy responses: timestamp, version, cache lifetime, maintenance flag,
 * error, location and static-host settings, with the payload left to subclasses as either one
 * object or a list. Timestamp and cache lifetime are held in seconds as in the JSON, while their
 * accessors take and return milliseconds. Expiry compares their sum with a given clock value.
 * parse deserializes any subclass through the Expose-only builder.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class ProxyJson<T extends JsonSerializeObject> extends JsonSerializeObject {

    /**
     * Held in seconds; getTimestamp and setTimestamp convert to and from milliseconds.
     */
    @Expose
    private long timestamp = 0;
    @Expose
    private long version = 0;
    /**
     * Held in seconds, like timestamp.
     */
    @Expose
    private long cache_lifetime = 0;
    /**
     * Only the value 1 counts as maintenance; any other number is treated as normal.
     */
    @Expose
    private int is_maintenance = 0;

    @Expose
    private String error = null;

    @Expose
    private String location = null;

    @SerializedName("static_version") @Expose
    private int staticVersion = 0;

    @SerializedName("static_hostname") @Expose
    private String staticHostname = null;

    public int getStaticVersion() {
        return staticVersion;
    }

    public void setStaticVersion(int staticVersion) {

        this.staticVersion = staticVersion;
    }

    public String getStaticHostname() {
        return staticHostname;
    }

    public void setStaticHostname(String staticHostname) {

        this.staticHostname = staticHostname;
    }

    public boolean isMaintenance() {
        return is_maintenance == 1;
    }

    /**
     * Strictly greater, so equal versions do not count as an update; the argument must be
     * non-null.
     */
    public boolean isVersionUp(ProxyJson compareJson) {
        return version > compareJson.version;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {

        this.version = version;
    }

    public long getCacheLifetime() {
        return cache_lifetime * 1000;
    }

    public void setCacheLifetime(long cacheLifetimeMills) {
        // Integer division drops sub-second parts, so 1500 ms is stored as 1 and read back as
        // 1000.
        this.cache_lifetime = (cacheLifetimeMills / 1000);
    }

    public boolean isExpireCacheLifetime(long compareMillisecond) {
        // Expired only when timestamp plus lifetime is strictly earlier than the given time; a
        // timestamp of 1000 s with a 60 s lifetime expires for any time above 1,060,000 ms.
        return (getTimestamp() + getCacheLifetime()) < compareMillisecond;
    }

    public boolean isExpireCacheLifetime()
    {
        return isExpireCacheLifetime(System.currentTimeMillis());
    }

    public long getTimestamp() {
        return timestamp * 1000;
    }

    public void setTimestamp(long timestampMillis) {

        this.timestamp = (timestampMillis / 1000);
    }

    public Date getDate() {
        return new Date(getTimestamp());
    }

    public boolean hasError() {
        return error != null;
    }

    public String getError() {
        return error;
    }

    /**
     * Prefers the single content, which counts as present unless it is an empty Map. Without
     * single content, a non-empty list counts; with neither, the result is false.
     */
    public boolean hasContent() {

        boolean result = true;
        T content = getContent();
        List<T> contentList = getContentList();

        if (null != content) {

            result = content instanceof Map
                    ? !((Map) content).isEmpty()
                    : true;
        }
        else if (null != contentList) {

            result = !contentList.isEmpty();
        }
        else {

            result = false;
        }

        return result;
    }

    public abstract T getContent();

    public abstract List<T> getContentList();

    /**
     * Only annotated fields are filled; malformed text throws JsonSyntaxException to the caller.
     */
    public static <T extends JsonSerializeObject> T parse(String jsonString, Class<T> clazz) throws JsonSyntaxException {

        Gson gson = getGsonBuilder().create();
        return gson.fromJson(jsonString, clazz);
    }
}
