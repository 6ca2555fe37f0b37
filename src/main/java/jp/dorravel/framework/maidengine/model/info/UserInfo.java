/*
 * Mirrors an app ID kept in the default SharedPreferences under "user_info.app_id". The
 * constructor copies the stored value into the Expose field so it is included in JSON, and
 * setAppId commits the preference first and then updates the field. getAppId reads the preference
 * on every call and returns an empty string when nothing is stored.
 */
package jp.dorravel.framework.maidengine.model.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.Expose;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;

/**
 * ユーザー情報を保持する
 */
public class UserInfo extends JsonSerializeObject{

    /** AppID */
    private static final String KEY_APP_ID = "user_info.app_id";

    @Expose
    private String app_id;


    private Context mContext;


    public UserInfo(Context context) {
        mContext = context;
        app_id = getAppId();
    }

    public String getAppId() {
        return pref().getString(KEY_APP_ID, "");
    }
    public void setAppId(String app_id) {
        pref().edit().putString(KEY_APP_ID, app_id).commit();
        this.app_id = app_id;
    }
    private SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }
}
