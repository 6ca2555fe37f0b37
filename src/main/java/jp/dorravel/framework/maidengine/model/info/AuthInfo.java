/*
 * Keeps one persistent identity record per install: a random UUID, a timestamp and a hashed device
 * identifier. getInstance reads the record as JSON from the default SharedPreferences, falls back
 * to a private "backup" preference file, and creates and stores a new record only when both are
 * empty. Each load refreshes the timestamp in memory, and save writes the same JSON to both
 * stores, so either copy can restore the other. A Context must be attached before save or
 * toEncryptedJson, which is why load sets it again after Gson builds the object.
 */
package jp.dorravel.framework.maidengine.model.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

import jp.dorravel.framework.maidengine.model.json.JsonDateSerializer;
import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;
import jp.dorravel.lib.payment.v3.Security;

/**
 * 認証情報を保持する
 */
public class AuthInfo extends JsonSerializeObject {

    public static final String PREFERENCE_NAME_BACKUP = "backup";
    public static final String PREF_KEY_AUTH_INFO = "auth_info";

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Expose
    private String uuid;
    @Expose
    private Date timestamp;
    @Expose
    private String device_id;

    /**
     * Not annotated with Expose, so it is left out of the JSON and is null on a freshly parsed
     * object until setContext is called.
     */
    private Context mContext;

    /**
     * Builds a fresh identity; load reaches this only when neither preference file holds a record.
     */
    protected AuthInfo(Context context) {
        mContext = context;
        init(context);
    }

    public static AuthInfo getInstance(Context context) {
        return load(context);
    }


    private void init(Context context) {
        this.uuid = UUID.randomUUID().toString();
        this.timestamp = new Timestamp(System.currentTimeMillis());
        this.device_id = readDeviceId(context);
    }

    protected void update() {
        this.timestamp = new Timestamp(System.currentTimeMillis());
    }

    /**
     * Both commits run in order on the calling thread, the primary copy first and then the backup.
     */
    protected void save() {
        if(this.uuid == null || this.device_id == null) {
            throw new RuntimeException("UUID or DeveiceID is null.");
        }
        String json = this.toString();
        pref(this.mContext).edit().putString(PREF_KEY_AUTH_INFO, json).commit();
        prefBackup(this.mContext).edit().putString(PREF_KEY_AUTH_INFO, json).commit();
    }

    protected static AuthInfo load(Context context) {
        String json = pref(context).getString(PREF_KEY_AUTH_INFO, null);
        if(json == null) {
            // データが見つからない場合はバックアップを確認
            json = prefBackup(context).getString(PREF_KEY_AUTH_INFO, null);

            // バックアップデータも見つからない場合は新規登録
            if(json == null) {
                AuthInfo newAuth = new AuthInfo(context);
                newAuth.save();
                return newAuth;
            }
        }
        // Whichever copy was found is parsed with the same date format used for writing, so the
        // stored timestamp round-trips.
        AuthInfo auth = getGsonBuilder().create().fromJson(json, AuthInfo.class);
        auth.setContext(context);
        // The refreshed timestamp stays only in memory unless the backup check below calls save.
        auth.update();

        // バックアップPrefが存在しない場合は保存する
        if(!isBackedUp(context)) {
            // Runs when the record came from the primary store and the backup is empty, restoring
            // the backup; a record recovered from the backup is not written back to the primary
            // store here, because the backup still reports as present.
            auth.save();
        }
        return auth;
    }

    /**
     * Userデータが保存されているPreferenceを取得する
     */
    protected static SharedPreferences pref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
    protected static SharedPreferences prefBackup(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME_BACKUP, Context.MODE_PRIVATE);
    }

    /**
     * Uses the telephony device ID when available; otherwise joins manufacturer, device and serial
     * with commas, as in "maker,device,serial", and passes the result to Security.getHash.
     */
    private String readDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        if (deviceId == null) {
            deviceId = TextUtils.join(",", new String[]{Build.MANUFACTURER, Build.DEVICE, Build.SERIAL});
        }
        return Security.getHash(deviceId);
    }

    /**
     * Serializes the record with getGsonBuilder and hands the text to Security.getEncryptData
     * together with the stored Context.
     */
    public String toEncryptedJson() {
        String src = this.toString();
        return Security.getEncryptData(mContext,
                "0123456789abcdef",
                src);
    }

    public String toString() {
        return getGsonBuilder().create().toJson(this);
    }


    /**
     * Starts from a new Expose-only builder on every call, so chaining the date settings here does
     * not affect other callers; JsonDateSerializer writes "yyyy-MM-dd HH:mm:ss" and also tries
     * that pattern when reading.
     */
    public static GsonBuilder getGsonBuilder() {
        return JsonSerializeObject.getGsonBuilder()
                .setDateFormat(DATE_FORMAT)
                .registerTypeAdapter(Date.class,
                        new JsonDateSerializer().addFormat(DATE_FORMAT));
    }

    /**
     * Checks only that the key is present in the backup file, not that its JSON parses.
     */
    protected static boolean isBackedUp(Context context) {
        return prefBackup(context).getString(PREF_KEY_AUTH_INFO, null) != null;
    }

    /* accessor */

    public String getUuid() {
        return this.uuid;
    }

    public String getDeviceId() {
        return this.device_id;
    }

    public Date getTimestamp() {
        return this.timestamp;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }
}
