/*
 * Checked exception thrown when a builder's URL or required headers fail validation.
 */
package jp.dorravel.framework.maidengine.client;

public class VolleyRequestBuildException extends Exception {

	public VolleyRequestBuildException(String detailMessage) {
		super(detailMessage);
	}
}
