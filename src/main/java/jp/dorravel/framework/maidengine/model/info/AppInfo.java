/*
 * Collects the running package's name, version code and version name from PackageManager, plus a
 * BuildInfo snapshot of the device, and renders it all as JSON through a plain Gson instance.
 */
package jp.dorravel.framework.maidengine.model.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

/**
 * アプリケーション情報を保持する
 */
public class AppInfo {
    @Expose
    public String package_name;

    @Expose
    public int version_code;

    @Expose
    public String version_name;

    @Expose
    public BuildInfo build = new BuildInfo();

    /**
     * Version fields are filled only when the package lookup succeeds; on NameNotFoundException
     * the trace is printed and version_code stays 0 and version_name stays null.
     */
    public AppInfo(Context context){
        PackageManager manager = context.getPackageManager();
        package_name = context.getPackageName();

        try {
            PackageInfo info = manager.getPackageInfo(package_name, PackageManager.GET_ACTIVITIES);
            version_code = info.versionCode;
            version_name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A default Gson is used, so the Expose annotations are not consulted here and every
     * non-transient field is written.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
