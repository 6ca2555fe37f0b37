/*
 * Answers yes/no format questions about strings: whether the text parses as a JSON object or
 * array, whether it begins with an http or https scheme, and whether its URL host contains
 * "android". Null input gives false in every check.
 */
package jp.dorravel.framework.maidengine.util;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatCheck {

    private static Pattern REGEX_URL = Pattern.compile("^(http)s?:\\/\\/", Pattern.CASE_INSENSITIVE);

    public static boolean isJson(String json) {
        // Strings under two characters are rejected before any parsing; the shortest valid inputs,
        // "{}" and "[]", are exactly two. Object parsing is tried first, then array parsing.
        return (json != null && json.length() >= 2) && (isJsonObject(json) || isJsonArray(json));
    }

    private static boolean isJsonObject(String json) {
        boolean result = false;
        try {
            new JSONObject(json);
            result = true;
        } catch (JSONException e) {
        }
        return result;
    }

    private static boolean isJsonArray(String json) {
        boolean result = false;
        try {
            new JSONArray(json);
            result = true;
        } catch (JSONException e) {
        }
        return result;
    }

    public static boolean isHttpUrl(String url) {
        boolean result = false;
        if (url != null && url.length() > 7) {
            Matcher urlMatcher = REGEX_URL.matcher(url);
            result = urlMatcher.find();
        }
        return result;
    }

    public static boolean isAndroidUrl(String url){
        boolean result = false;
        if(url != null){
            Uri uri = Uri.parse(url);
            if(uri != null && uri.getHost() != null){
                // Substring test on the host: "developer.android.com" passes; a string with no
                // host part, such as a relative path, gives false.
                result = uri.getHost().contains("android");
            }
        }
        return result;
    }

}
