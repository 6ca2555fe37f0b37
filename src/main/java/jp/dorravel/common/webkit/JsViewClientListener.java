/*
 * Relays page, touch, error and URL-loading events from JsView and its clients to application
 * callbacks. Page-load events go to a set that holds at most one PageLoadListener, and the other
 * three callbacks each sit in a single replaceable slot. Each notify or handle method does
 * nothing, or returns false, when its callback is unset.
 */
package jp.dorravel.common.webkit;

import android.app.Activity;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class JsViewClientListener {

	/**
	 * Status callbacks bracket the Volley fetch done by JsViewNetworkClient, while page callbacks
	 * bracket the WebView's own page load and progress.
	 */
	public interface PageLoadListener {
		void onStatusLoadStart(final String url);
		void onStatusLoadFinish(String url);

        void onPageLoadStart(final String url);
        void onPageLoadFinish(String url, JsView view);

        void onPageLoadProgress(String url, JsView view, int newProgress);
    }

	public interface PageNotFoundListener {
		boolean onPageNotFound(final WebView view, final int errorCode, final String statusText, final String url);
	}

	public interface TouchEffectListener {
		boolean onTouchEffect(final MotionEvent event);
	}

	public interface UrlLoadingListener {
	    boolean shouldOverrideUrlLoading(JsView jsView, final Uri uri);
	}

	protected Activity mActivity;
	protected JsView mJsView;

	private Set<PageLoadListener> mPageLoadSet;
	private PageNotFoundListener mPageNotFoundListener;
	private TouchEffectListener mTouchEffectListener;
	private UrlLoadingListener mUrlLoadingListener;

	public JsViewClientListener(final Activity activity, final JsView jsView) {
		super();
		this.mActivity = activity;
		this.mJsView = jsView;
	}

	/**
	 * The set is cleared before adding, so a new listener replaces the previous one. The
	 * copy-on-write set lets a callback replace the listener while notification is iterating.
	 */
	public void addOnPageLoadListener(final PageLoadListener listener) {
		if (mPageLoadSet == null) {
			mPageLoadSet = new CopyOnWriteArraySet<PageLoadListener>();
		}
		mPageLoadSet.clear();
		mPageLoadSet.add(listener);
	}


	public void notifyStatusLoadStart(String url) {
		if (mPageLoadSet == null || mPageLoadSet.isEmpty()) return;
		for (PageLoadListener listener : mPageLoadSet) {
			listener.onStatusLoadStart(url);
		}
	}

	public void notifyStatusLoadFinish(String url) {
		if (mPageLoadSet == null || mPageLoadSet.isEmpty()) return;
		for (PageLoadListener listener : mPageLoadSet) {
			listener.onStatusLoadFinish(url);
		}
	}

    public void notifyPageLoadStart(final String url) {
        if (mPageLoadSet == null || mPageLoadSet.isEmpty()) return;
        for (PageLoadListener listener : mPageLoadSet) {
            listener.onPageLoadStart(url);
        }
    }

    public void notifyPageLoadEnd(String url) {
        if (mPageLoadSet == null || mPageLoadSet.isEmpty()) return;
        for (PageLoadListener listener : mPageLoadSet) {
            listener.onPageLoadFinish(url, mJsView);
        }
    }

	public void notifyPageLoadProgress(String url, final int newProgress) {
		if (mPageLoadSet == null || mPageLoadSet.isEmpty()) return;
		for (PageLoadListener listener : mPageLoadSet) {
			listener.onPageLoadProgress(url, mJsView, newProgress);
		}
	}

	public void setOnPageNotFoundListener(final PageNotFoundListener listener) {
		mPageNotFoundListener = listener;
	}

	/**
	 * Returns the callback's answer, or false when none is set; JsViewClient ignores the return
	 * value.
	 */
	public boolean handleOnPageNotFound(final WebView view, final int errorCode, final String statusText, final String url) {
		boolean result = false;

		if (mPageNotFoundListener != null) {
			result = mPageNotFoundListener.onPageNotFound(view, errorCode, statusText, url);
		}

		return result;
	}

	public void setOnTouchEffectListener(final TouchEffectListener listener) {
		mTouchEffectListener = listener;
	}

	public void onTouchEffect(final MotionEvent event) {
		if (mTouchEffectListener != null) mTouchEffectListener.onTouchEffect(event);
	}

	public void setUrlLoadingListener(final UrlLoadingListener listener) {
		mUrlLoadingListener = listener;
	}

	/**
	 * Returns false when no URL-loading callback is set.
	 */
	public boolean shouldOverrideUrlLoading(final JsView jsview, final Uri uri) {
		boolean result = false;
		if (mUrlLoadingListener != null) {
			result = mUrlLoadingListener.shouldOverrideUrlLoading(jsview, uri);
		}
		return result;
	}

}
