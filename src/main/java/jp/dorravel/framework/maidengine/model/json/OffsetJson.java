/*
 * Maps the JSON object under the key "01" to a generic exposed map field; no accessors read it.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class OffsetJson extends JsonSerializeObject{

    @SerializedName("01") @Expose
    private Map<String, Object> project;

}
