/*
 * Verifies purchase data against an RSA signature and encrypts or decrypts strings with AES.
 * verifyPurchase builds the public key with generatePublicKey and checks the signature with
 * verify. getEncryptData and getDecryptData both derive their AES key from
 * getApplicationSignature, so text encrypted here only decrypts back with the same app signature
 * and the same IV string. getHash and byte2HexStr turn a SHA-256 digest into lowercase hex.
 */
package jp.dorravel.lib.payment.v3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jp.dorravel.lib.payment.common.Base64;
import jp.dorravel.lib.payment.common.Base64DecoderException;
import jp.dorravel.lib.payment.common.PurchaseLog;

public final class Security {

    /**
     * 16 characters long, so its default-charset bytes make the 16-byte IV that AES/CBC needs when
     * passed as the spec argument below.
     */
    public static final String DEFAULT_ENCRYPT_IVPARAMTER = "0123456789abcdef";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private static final String ERROR_BASE64 = "base64 exception";
    private static final String ERROR_SIGNATURE = "signature exception";
    private static final String ERROR_INVALID_KEY = "Invalid Key Exception";
    private static final String ERROR_NO_ALGORITHM = "No Such Algorithm";
    private static final String ERROR_KEY_SPECIFICATION = "Invalid key specification.";
    private static final String ERROR_SIGNATURE_VERIFICATION_FAIL = "Signature verification failed.";
    private static final String ERROR_SIGNATURE_MISMATCH = "signature mismatch";

    private Security(){
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A null payload returns false without logging, unlike the empty-signature case below.
        if(signedData == null){
            return false;
        }

        if(TextUtils.isEmpty(signature)) {
            PurchaseLog.loge(ERROR_SIGNATURE_VERIFICATION_FAIL);
            return false;
        }

        // A malformed key makes generatePublicKey throw IllegalArgumentException, which is not
        // caught here and reaches the caller instead of giving false.
        PublicKey key = generatePublicKey(base64PublicKey);
        if(verify(key, signedData, signature) == false){
            PurchaseLog.logd(ERROR_SIGNATURE_MISMATCH);
            return false;
        }
        return true;
    }

    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = null;
            // Expects Base64 of an X.509 SubjectPublicKeyInfo; on decode failure the catch below
            // rethrows as IllegalArgumentException.
            decodedKey = Base64.decode(encodedPublicKey);

            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            PurchaseLog.loge(ERROR_KEY_SPECIFICATION);
            throw new IllegalArgumentException(e);
        } catch (Base64DecoderException e) {
            PurchaseLog.loge(ERROR_BASE64);
            throw new IllegalArgumentException(e);        }
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        // Starts true and is set to false by a failed check or by any of the caught exceptions, so
        // every error path gives false rather than throwing.
        boolean ret = true;
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            // The payload is hashed as bytes in the platform default charset, so it must match the
            // bytes that were signed.
            sig.update(signedData.getBytes());
            if (!sig.verify(Base64.decode(signature))) {
                PurchaseLog.loge(ERROR_SIGNATURE_VERIFICATION_FAIL);
                ret = false;
            }
        } catch (NoSuchAlgorithmException e) {
            PurchaseLog.loge(ERROR_NO_ALGORITHM);
            ret = false;
        } catch (InvalidKeyException e) {
            PurchaseLog.loge(ERROR_INVALID_KEY);
            ret = false;
        } catch (SignatureException e) {
            PurchaseLog.loge(ERROR_SIGNATURE);
            ret = false;
        } catch (Base64DecoderException e) {
            PurchaseLog.loge(ERROR_BASE64);
            ret = false;
        }

        return ret;
    }

    //暗号化
    public static String getEncryptData(Context context, String spec, String rawdata){
    	// Any failure, such as a null key, null rawdata, or an IV that is not 16 bytes, is caught
    	// below and leaves this null.
    	String ret = null;
    	if(spec == null){
    		return null;
    	}

    	try {
			byte[] key = getApplicationSignature(context);

			byte[] iv = spec.getBytes();
			// The key is the 16-byte MD5 digest of the app signature, which gives AES-128. If
			// getApplicationSignature returned null, this constructor throws and the method
			// returns null.
			SecretKey sk = new SecretKeySpec(key, "AES");
	        AlgorithmParameterSpec aps = new IvParameterSpec(iv);

	        //暗号化
	        Cipher encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        encrypt.init(Cipher.ENCRYPT_MODE, sk, aps);

	        byte[] encrypted = encrypt.doFinal(rawdata.getBytes());
	        // The ciphertext is returned as Base64 so getDecryptData can take it back as a string.
	        ret = Base64.encode(encrypted);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;
    }

    //復号化
    public static String getDecryptData(Context context, String spec ,String strEnc){
    	String ret = null;
    	if(spec == null){
    		return null;
    	}

    	try {
			byte[] key = getApplicationSignature(context);

			byte[] iv = spec.getBytes();
			SecretKey sk = new SecretKeySpec(key, "AES");
	        AlgorithmParameterSpec aps = new IvParameterSpec(iv);

	        Cipher encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding");
	        encrypt.init(Cipher.DECRYPT_MODE, sk, aps);
	        // Reverses getEncryptData: Base64-decode, then AES/CBC decrypt with the same key and
	        // IV. A wrong key or IV usually fails on padding and returns null.
	        byte[] strBy = Base64.decode(strEnc);
	        byte[] decrypted = encrypt.doFinal(strBy);
	        // The plaintext is read as UTF-8, while getEncryptData took the bytes in the platform
	        // default charset.
	        ret = new String(decrypted, "UTF-8");

		} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;
    }

    public static byte[] getApplicationSignature(Context context) {
        byte[] hash = null;
        try {
        	// GET_SIGNATURES fills packageInfo.signatures with the certificates the app was signed
        	// with.
        	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

        	//アプリ署名をバイト配列に変換
        	if (packageInfo.signatures.length < 1) {
        		return null;
        	}

        	// Only the first signature is used. Its hex character form is hashed, not the raw
        	// certificate bytes.
        	byte[] sig = packageInfo.signatures[0].toCharsString().getBytes();
        	MessageDigest md;

        	try {
        		md = MessageDigest.getInstance("MD5");
        		md.update(sig);
        		hash = md.digest();
        	} catch (NoSuchAlgorithmException e) {
        		e.printStackTrace();
        	}
        } catch (PackageManager.NameNotFoundException e) {
        	e.printStackTrace();
        }

        // Null when there is no signature, the package is not found, or MD5 is unavailable.
        // Otherwise it is 16 bytes.
        return hash;
    }

    public static String byte2HexStr(byte[] hash ){
	    StringBuffer buf = new StringBuffer(hash.length*2);

	    for (int i = 0; i < hash.length; i++) {
	        // Masking gives an unsigned value 0 to 255. For example, byte -1 becomes 255 and
	        // prints "ff", and byte 5 is below 0x10, so a "0" is added to give "05". The output is
	        // always two characters per byte.
	        int bt = hash[i]&0xff;
	        if ( bt < 0x10 )
	            buf.append("0");
	        buf.append(Integer.toHexString(bt));
	    }
	    return buf.toString();
	}

    /**
	 * ハッシュ値(SHA256)を取得
	 * @param strOrig
	 * @return
	 */
	public static String getHash(String strOrig){
		String strayHashedText = null;                     // ハッシュ文字列

		if(strOrig == null){
			return null;
		}

		// ハッシュ化   SHA-256
	    MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

    	md.reset();
        md.update( strOrig.getBytes() );
        byte [] bytes = md.digest();

        // A SHA-256 digest is 32 bytes, so the result is 64 lowercase hex characters.
        strayHashedText =  byte2HexStr(bytes);

        return strayHashedText;
	}
}
