/*
 * Carries an invite id read from JSON and persists it in the private SharedPreferences file "pref"
 * under key "guid". save writes and logs it, load reads it back into this object, and
 * getSavedInviteId reads it without an instance. Each instance method returns this, so calls can
 * be chained.
 */
package jp.dorravel.common.model.json;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

public class MyPageJson extends JsonSerializeObject {

	public static String KEY_PREFERENCE = "pref";
	public static String KEY_INVITE_ID = "guid";
	
	@Expose
	@SerializedName("invite_id")
    private String inviteId;

    public String getInviteId() {
        return inviteId;
    }

    public void setInviteId(String inviteId) {
        this.inviteId = inviteId;
    }
    
    public MyPageJson save(Context context) {
        SharedPreferences pref = pref(context);
        // commit writes synchronously; a null inviteId passed to putString removes the key instead
        // of storing a value.
        pref.edit().putString(KEY_INVITE_ID, inviteId).commit();
    	AppLog.logd(AppLogChannel.DEBUG, "[my_json] inviteId : " + inviteId);
        return this;
    }

    public MyPageJson load(Context context) {
        SharedPreferences pref = pref(context);
        setInviteId(pref.getString(KEY_INVITE_ID, null));
        return this;
    }

    public MyPageJson clear(Context context) {
        // Clears every key in the "pref" file, not only the invite id.
        pref(context).edit().clear().commit();
        return this;
    }

    public static String getSavedInviteId(Context context) {
        return pref(context).getString(KEY_INVITE_ID, null);
    }
    
    private static SharedPreferences pref(Context context) {
        return context.getSharedPreferences(KEY_PREFERENCE, Context.MODE_PRIVATE);
    }
}
