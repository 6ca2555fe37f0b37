/*
 * Gives subclasses a Gson setup that writes only Expose-annotated fields, a pretty-printed
 * toString built on it, and a two-stage check of whether a string is JSON.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.regex.Pattern;

public class BaseJson {

    /**
     * Exposeのないフィールドを除外したGsonBuilderを取得する
     */
    protected GsonBuilder getGsonBuilder() {
        // A new builder is made on each call, so a caller can add options such as pretty printing
        // without changing anyone else's builder.
        GsonBuilder builder = new GsonBuilder();
        builder.excludeFieldsWithoutExposeAnnotation();
        return builder;
    }

    /**
     * 該当オブジェクトに対応したJSON文字列を取得する
     */
    public String toString() {
        Gson gson = getGsonBuilder()
                .setPrettyPrinting()
                .create();
        return gson.toJson(this);
    }

    /**
     * 与えられた文字列がパース可能なJSONかどうかを判定する
     */
    private static final Pattern JSON_REGEX = Pattern.compile("^\\s*(\\{|\\[).*(\\}|\\])\\s*$", Pattern.DOTALL); //$NON-NLS-1$
    /**
     * The regex first rejects text that, after outer whitespace, does not start with { or [ and
     * end with } or ]; only then does Gson parse it, and any exception is printed and yields
     * false. The argument must not be null, because it goes straight to the matcher.
     */
    public static boolean isJsonString(String jsonString) {
        boolean result = false;
        if (JSON_REGEX.matcher(jsonString).find()) {
            try {
                Gson gson = new Gson();
                gson.fromJson(jsonString, Object.class);
                result = true;
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
