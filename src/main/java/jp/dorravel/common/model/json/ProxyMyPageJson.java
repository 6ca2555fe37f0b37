/*
 * Wraps one MyPageJson read from the exposed content field and returns it as the ProxyJson
 * content.
 */
package jp.dorravel.common.model.json;

import com.google.gson.annotations.Expose;

import java.util.List;

import jp.dorravel.framework.maidengine.model.json.ProxyJson;

public class ProxyMyPageJson extends ProxyJson<MyPageJson> {

	@Expose
	private MyPageJson content;

	@Override
	public MyPageJson getContent() {
		return content;
	}

	@Override
	public List<MyPageJson> getContentList() {
		return null;
	}
	
}
