/*
 * Lists resource path strings and follow-on scenario IDs under a resources ID, parsed from JSON by
 * create through the Expose-only builder; either list is null when its key is absent from the
 * JSON.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.List;

public class ResourceListJson extends JsonSerializeObject {

    @Expose
    public String resources_id;

    @Expose
    public List<String> resources;

    @Expose
    public List<String> next_scenario_id_list;

    public static ResourceListJson create(String jsonStr) {
        Gson gson = getGsonBuilder().create();
        return gson.fromJson(jsonStr, ResourceListJson.class);
    }

    public List<String> getResourcePathList() {
        return this.resources;
    }

    public List<String> getNextScenarioIdList() { return this.next_scenario_id_list;}
}
