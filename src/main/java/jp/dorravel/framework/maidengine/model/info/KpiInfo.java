/*
 * Derives an identifier from the first Google-type account on the device: the account name gets a
 * fixed salt appended and becomes a lowercase hex SHA-256 digest, stored and serialized as
 * "kpi_id". When no such account exists, null passes through every step, so kpiId is null and
 * Gson's default null handling leaves the key out.
 */
package jp.dorravel.framework.maidengine.model.info;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.dorravel.framework.maidengine.model.json.JsonSerializeObject;

public class KpiInfo extends JsonSerializeObject{

    /** Android Account type */
    private static final String ACCOUNT_TYPE = "com.google";

    /** Salt */
    private static final String HASHING_SALT = "YOUR_HASHING_SALT";

    @Expose
    @SerializedName("kpi_id")
    private String kpiId;


    public String getKpiId() {
        return this.kpiId;
    }

    public KpiInfo(Context context){
        this.kpiId = getDigestGmail(context);
    }

    /**
     * Returns null when no account is found; because the salt is appended before hashing, the same
     * account name always yields the same digest for a given salt.
     */
    public static String getDigestGmail(Context context) {

        String gmail = getGmail(context);
        if (gmail != null) {
            // SHA256でHashing
            gmail += HASHING_SALT;
            gmail = digestSha256Hex(gmail);
        }
        return gmail;
    }

    /**
     * SHA256でHashingするメソッド
     *
     * @param src HashingするGmail文字列
     * @return SHA256でHashingされたGmail文字列
     */
    public static String digestSha256Hex(String src) {
        String gmailDigest = null;

        MessageDigest digest = null;
        try {
            // The input bytes come from the platform default charset, so non-ASCII names hash
            // according to that charset.
            digest = MessageDigest.getInstance("SHA-256");

            // SHA256でHashing
            byte[] messageDigestBytes = digest.digest(src.getBytes());

            // byte[]→16進文字列
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, so a 32-byte digest gives a 64-character
            // string; a negative byte prints its unsigned value, e.g. -1 gives "ff".
            for (byte b : messageDigestBytes) {
                sb.append(String.format("%02x", b));
            }
            gmailDigest = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            // On NoSuchAlgorithmException the digest stays null, and null is what the method
            // returns.
            e.printStackTrace();
        }
        return gmailDigest;
    }

    /**
     * Googleアカウント(Gmail)を取得する
     */
    public static String getGmail(Context context) {
        AccountManager manager = AccountManager.get(context);

        Account account = getAccount(manager);
        if (account == null) {
            return null;
        } else {
            return account.name;
        }
    }

    /**
     * Android端末に設定された Account情報を取得する.
     */
    public static Account getAccount(AccountManager accountManager) {
        // Only the first account of type "com.google" is used, in the order AccountManager returns
        // them; an empty array yields null.
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        Account account = null;
        if (accounts.length > 0) {
            account = accounts[0];
        }
        return account;
    }
}
