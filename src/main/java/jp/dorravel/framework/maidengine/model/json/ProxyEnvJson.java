/*
 * Proxy response whose content is a list of EnvJson entries plus an api_version number. getContent
 * returns null, so hasContent decides from the list alone, and getMapListAsAppName groups the list
 * by each entry's getAppName value.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyEnvJson extends ProxyJson<EnvJson> {

    @SerializedName("api_version") @Expose
    private int apiVersion;

    @SerializedName("content") @Expose
    private List<EnvJson> content;

    public int getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public EnvJson getContent() {
        return null;
    }

    public List<EnvJson> getContentList() {
        return content;
    }

    /**
     * Appends each entry to the list for its app name, keeping response order within a group;
     * entries named a, b, a give {a: [first, third], b: [second]}. The content list must be
     * non-null here.
     */
    public Map<String, List<EnvJson>> getMapListAsAppName()  {

        Map<String, List<EnvJson>> map = new HashMap<String, List<EnvJson>>();
        List<EnvJson> allList = getContentList();

        for(EnvJson json : allList) {
            String appName = json.getAppName();
            List<EnvJson> list = map.get(appName);
            if(list == null) {
                list = new ArrayList<EnvJson>();
            }
            list.add(json);
            map.put(appName, list);
        }
        return map;
    }

}
