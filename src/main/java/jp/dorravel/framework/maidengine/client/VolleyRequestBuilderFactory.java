/*
 * Creates a new, empty VolleyRequestBuilder on each create call, so builders share no state.
 */
package jp.dorravel.framework.maidengine.client;

import android.content.Context;

public class VolleyRequestBuilderFactory {

	public VolleyRequestBuilderFactory(Context context) {
	}

	public VolleyRequestBuilder create() {
		return new VolleyRequestBuilder();
	}

}
