/*
 * Base type for the JSON models: a static Gson builder that keeps only Expose-annotated fields, a
 * compact toString that serializes the object through that builder, and a regex-then-parse check
 * for JSON strings.
 */
package jp.dorravel.framework.maidengine.model.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.regex.Pattern;

public class JsonSerializeObject {

    /**
     * Exposeのないフィールドを除外したGsonBuilderを取得する
     * 有効にしたものだけ、Jsonに変換して処理に使われる
     */
    public static GsonBuilder getGsonBuilder() {
        // Static and new on every call, so subclasses such as AuthInfo can chain extra settings
        // onto the result without affecting other callers.
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation();
    }

    /**
     * 該当オブジェクトに対応したJSON文字列を取得する
     * 取得結果は、Gson利用してExposeされたフィールドのみが利用される
     */
    public String toString() {
        // Gson serializes using the runtime class of this, so Expose fields declared in subclasses
        // are included.
        Gson gson = getGsonBuilder()
                .create();
        return gson.toJson(this);
    }

    /**
     * 与えられた文字列がパース可能なJSONかどうかを判定する
     */
    private static final Pattern JSON_REGEX = Pattern.compile("^\\s*(\\{|\\[).*(\\}|\\])\\s*$", Pattern.DOTALL);
    /**
     * The argument must be non-null; text that passes the regex but fails Gson's parse prints the
     * trace and returns false.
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
