/*
 * Static Base64 helpers built on android.util.Base64 that report bad input as the checked
 * Base64DecoderException.
 */
package jp.dorravel.lib.payment.common;

/**
 * Base64 の変換 (処理はプラットフォームの android.util.Base64 に任せる)
 */
public class Base64 {

	private Base64() {
	}

	public static byte[] decode(String source) throws Base64DecoderException {
		// Null is rejected before it reaches the platform decoder, with its own message.
		if (source == null) {
			throw new Base64DecoderException("source is null");
		}
		try {
			return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			// The platform's IllegalArgumentException for malformed input is turned into the
			// checked exception, keeping its message.
			throw new Base64DecoderException(e.getMessage());
		}
	}

	/**
	 * 改行なしの一行で返す (HTTPヘッダにそのまま載せられる)
	 */
	public static String encode(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
