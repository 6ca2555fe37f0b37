/*
 * Base for factories that wrap a stream built by the subclass in a WebResourceResponse, taking the
 * MIME type and encoding from getters that subclasses can override.
 */
package jp.dorravel.common.webkit.response;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class WebResourceResponseFactory {

    private static final String ENCODING = "UTF-8";
    private static final String MIME_TYPE = "text/plain";

    public String getEncoding() {
        return ENCODING;
    }

    public String getMimeType() {
        return MIME_TYPE;
    }

    public WebResourceResponse createResponse(String path) {
        return new WebResourceResponse(getMimeType(), getEncoding(), createStream(path));
    }

    public abstract InputStream createStream(String path);

    public WebResourceResponse createVoidResponse(String path) {
        InputStream data = null;
        try {
            data = new ByteArrayInputStream("".getBytes(getEncoding()));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // This uses the class's own constants rather than the getters, so even a subclass that
        // overrides them gets text/plain UTF-8 here, while the empty body is encoded with
        // getEncoding().
        return new WebResourceResponse(MIME_TYPE, ENCODING, data);
    }
}
