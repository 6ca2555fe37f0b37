/*
 * Captures the device's SDK level, release string, model and build ID from android.os.Build at
 * construction; all four fields carry Expose, so they appear in JSON written through the
 * Expose-only builder.
 */
package jp.dorravel.framework.maidengine.model.info;

import android.os.Build;

import com.google.gson.annotations.Expose;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;

/**
 * Build情報を保持する
 */
public class BuildInfo extends JsonSerializeObject{
    @Expose
    public int sdk_int;

    @Expose
    public String release;

    @Expose
    public String model;

    @Expose
    public String id;

    public BuildInfo() {
        sdk_int = Build.VERSION.SDK_INT;
        release = Build.VERSION.RELEASE;
        model = Build.MODEL;
        id = Build.ID;
    }
}
