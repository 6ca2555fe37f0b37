/*
 * A web view subclass that supplies its own JsViewSetting, which is created on first request and
 * then cached. The setting gives the page bridge an AppJsObject bound to this view, and it gives
 * network code a request builder factory built from the view's context.
 */
package jp.dorravel.novel.jks.webkit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import jp.dorravel.common.webkit.JsObjectInterface;
import jp.dorravel.common.webkit.JsView;
import jp.dorravel.common.webkit.JsViewSetting;
import jp.dorravel.framework.maidengine.client.VolleyRequestBuilderFactory;
import jp.dorravel.novel.jks.client.AppRequestBuilderFactoryImpl;

/**
 * アプリ用JsView。
 */
public class AppJsView extends JsView {

	private JsViewSetting mJsViewSetting;

	public AppJsView(Context context) {
		super(context);
	}

	public AppJsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppJsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected JsViewSetting createJsViewSetting() {
		// The setting object is reused on later calls, but each call to its getJsViewObject still
		// builds a new AppJsObject.
		if (mJsViewSetting == null) {
			mJsViewSetting = new JsViewSetting() {

				@Override
				public JsObjectInterface getJsViewObject() {
					// The view's context must be an Activity, or the cast throws.
					return new AppJsObject((Activity)AppJsView.this.getContext(), AppJsView.this);
				}

				@Override
				public VolleyRequestBuilderFactory getRequestBuilderFactory() {
					return new AppRequestBuilderFactoryImpl(AppJsView.this.getContext());
				}
			};
		}

		return mJsViewSetting;
	}
}
