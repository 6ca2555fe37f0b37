/*
 * Checked exception that Base64.decode throws for null or malformed input, carrying the reason.
 */
package jp.dorravel.lib.payment.common;

/**
 * Base64 の復号に失敗したときの例外
 */
public class Base64DecoderException extends Exception {
	private static final long serialVersionUID = 1L;

	public Base64DecoderException(String message) {
		super(message);
	}
}
