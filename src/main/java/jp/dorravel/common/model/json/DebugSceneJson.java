/*
 * Holds a url read from JSON; isDebugWebPageRequest is true only when FormatCheck.isHttpUrl
 * accepts that url.
 */
package jp.dorravel.common.model.json;

import com.google.gson.annotations.Expose;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;
import jp.dorravel.framework.maidengine.util.FormatCheck;

public class DebugSceneJson extends JsonSerializeObject {

	@Expose
	private String url;
	
	public boolean isDebugWebPageRequest() {
		if(FormatCheck.isHttpUrl(url)) return true;
		else return false;
	}
	
	public String getUrl() {
		return url;
	}
	
}
