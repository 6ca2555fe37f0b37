/*
 * Gson model for a JSON object whose app_name value is read through getAppName.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnvJson extends JsonSerializeObject {

    @SerializedName("app_name") @Expose
    private String appName;

    public String getAppName() {
        return appName;
    }

}
