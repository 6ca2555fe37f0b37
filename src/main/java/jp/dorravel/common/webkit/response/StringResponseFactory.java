/*
 * Holds one text body, encodes it as a UTF-8 stream labelled text/plain on each createStream call,
 * and ignores the path.
 */
package jp.dorravel.common.webkit.response;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

public class StringResponseFactory extends WebResourceResponseFactory {

    private static final String ENCODING = "UTF-8";
    private static final String MIME_TYPE = "text/plain";

    /**
     * Starts empty, so createStream before any setString gives an empty stream rather than null.
     */
    private String mData = "";

    public void setString(String data) {
        mData = data;
    }

    public String getString() {
        return mData;
    }

    @Override
    public String getEncoding() {
        return ENCODING;
    }

    @Override
    public String getMimeType() {
        return MIME_TYPE;
    }


    @Override
    public InputStream createStream(String path) {
        InputStream data = null;
        AppLog.logd(AppLogChannel.DEBUG, "[string_response] data: %s", getString());

        // After setString(null), createStream returns null.
        if (getString() == null) {
            data = null;

        } else {
            try {
                // Each call makes a new stream from the current text, so a later setString does
                // not alter streams already created; subclasses that override getEncoding change
                // the bytes here.
                data = new ByteArrayInputStream(getString().getBytes(getEncoding()));

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return data;
    }
}
