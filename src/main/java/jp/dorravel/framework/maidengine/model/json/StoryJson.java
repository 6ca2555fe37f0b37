/*
 * Exposes only a scenario ID parsed from JSON; getImagePathArray returns a new empty array on
 * every call, whatever was parsed.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;

public class StoryJson extends JsonSerializeObject {

    @Expose
    private String scenario_id;

    public String getScenarioID() {
        return scenario_id;
    }

    public String[] getImagePathArray() {
        return new String[]{};
    }

}
