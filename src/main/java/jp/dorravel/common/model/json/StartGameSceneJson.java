/*
 * Holds a single url read from JSON for the start-game scene, with a getter only.
 */
package jp.dorravel.common.model.json;

import com.google.gson.annotations.Expose;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;

public class StartGameSceneJson extends JsonSerializeObject {
	
	@Expose
	private String url;

	public String getUrl() {
		return url;
	}
}
