/*
 * Holds the three strings of a QR preview, resources, scenario_data and scenario_id, exposed
 * through getters that name the first two as URLs.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;

public class QrPreviewJson extends JsonSerializeObject {

    @Expose
    private String resources;

    @Expose
    private String scenario_data;

    @Expose
    private String scenario_id;

    /**
     * Falls back to "qr" when no scenario ID was parsed.
     */
    public String getStoryId() {
        return scenario_id != null ? scenario_id : "qr";
    }

    public String getResourceListJsonUrl() {
        return resources;
    }

    public String getStoryJsonUrl() {
        return scenario_data;
    }

}
