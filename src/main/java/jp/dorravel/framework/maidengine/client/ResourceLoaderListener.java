/*
 * Callbacks through which ResourceLoader reports download progress, completion and failure.
 */
package jp.dorravel.framework.maidengine.client;

public interface ResourceLoaderListener {
    void onSuccess(String url);
    void onProgress(int count, int max);
    void onError(String errorUrl);
}
