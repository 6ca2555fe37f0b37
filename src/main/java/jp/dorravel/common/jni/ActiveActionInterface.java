/*
 * Callback that ActiveActionConnector runs on its Handler thread to clear caches.
 */
package jp.dorravel.common.jni;

public interface ActiveActionInterface {
	
	public void clearCache();
}
