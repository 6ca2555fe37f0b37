/*
 * Marks a method as a native handler reached through uriPath; sync makes the request wait for its
 * response, and uiThread runs it on the main thread.
 */
package jp.dorravel.common.webkit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * JavaScriptからURIパス経由で呼び出すネイティブメソッドを指定する.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NativeCallInterface {
	String uriPath();
	boolean sync() default false;
	boolean uiThread() default false;
}
