package jp.dorravel.common.webkit;

import jp.dorravel.framework.maidengine.client.VolleyRequestBuilderFactory;

/**
 * JavaScriptオブジェクト及び関連リソースの初期化のためセッティングクラス. 
 */
public abstract class JsViewSetting {
	/**
	 * サブクラスでJavaScriptインターフェースに渡すオブジェクトを生成し返す.
	 * このJavaScriptオブジェクトおよびそのサブクラスをjs_view_objだと言う
	 * @return JavaScriptインターフェースに渡すオブジェクト
	 */
	public abstract JsObjectInterface getJsViewObject();

    /**
     * サブクラスにてリクエストビルダーファクトリーを返す.
     * @return リクエストビルダーファクトリ 
     */
    public abstract VolleyRequestBuilderFactory getRequestBuilderFactory();
}
