/*
 * Serves its text body with the JSON MIME type, starting from "{}" so an unset factory still
 * returns valid JSON.
 */
package jp.dorravel.common.webkit.response;

import android.util.Log;

public class JsonResponseFactory extends StringResponseFactory {

    private static final String MIME_TYPE = "application/json";

    public JsonResponseFactory() {
        setString("{}");
    }

    @Override
    public void setString(String data) {
        // Text shorter than two characters is rejected with a log, and the previous body is kept;
        // null data throws NullPointerException here.
        if (data.length() < 2) {
            Log.e("JsonResponseFactory", "[json_response_factory] data must be json. " +
                        "string length is greater than 2. {}");

        } else {
            super.setString(data);
        }
    }

    @Override
    public String getMimeType() {
        return MIME_TYPE;
    }
}
