/*
 * Checked exception that MediaAssetMap.init throws for a malformed entry; it carries only a
 * message.
 */
package jp.dorravel.common.media;

public class MediaDataException extends Exception {

	public MediaDataException(String message) {
		super(message);
	}
}
