package jp.dorravel.common.webkit;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
 * WebResourceResponseを作成するためのクラス。
 * <p>
 * 独自のURIスキームをWebView上で扱うためには、handleメソッドをオーバーライドする。<br>
 * 指定したスキームをWebView上で表示したいときには、WebResourceResponseを返すようにすること。<br>
 * </p>
 */
public class WebResourceResponseHandler {

	/**
	 * URLを元に、WebResourceResponseの作成を行う。<br>
	 * このメソッドをオーバーライドすることで、独自のURIスキーマを扱うことが出来る。<br>
	 * このメソッドをオーバーライドした場合、canHandleメソッドもオーバーライドし、
	 * このメソッドが処理可能であることを親クラスに返すこと。
	 * @param url 処理する対象のURL
	 * @return WebResourceResponseインスタンス
	 */
	public WebResourceResponse handle(final WebView webView, final String url) {
		// Returning null supplies no response. An override that handles a scheme must return a
		// WebResourceResponse here.
		return null;
	}

	/**
	 * 指定したURLがこのクラスで処理可能か判定する。
	 * このメソッドでtrueを返したい場合、必ずこのクラスでhandleメソッドがオーバーライドされた場合のみ
	 * @param url 処理する対象のURL
	 * @return 処理可能な場合true、不可能な場合false
	 */
	public boolean canHandle(final WebView webView, final String url) {
		// The base class claims no URL, which matches handle returning null.
		return false;
	}
}
