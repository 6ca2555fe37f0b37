package jp.dorravel.common.app.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

import jp.dorravel.framework.maidengine.app.Cocos2dxFragmentActivityHandler;

/**
 * Activity twin of Cocos2dxFragment: hosts the cocos2d-x GL view and answers the helper's
 * callbacks. Subclasses set their layout in init() and wire the views with initLayout().
 */
public abstract class Cocos2dxMaidActivity extends ActionBarActivity implements Cocos2dxHelper.Cocos2dxHelperListener {

	/**
	 * Set only by initLayout(); stays null until a subclass calls it, so the lifecycle methods
	 * check it.
	 */
	private Cocos2dxGLSurfaceView mGLSurfaceView;
	private Cocos2dxFragmentActivityHandler mCocos2dxHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here on the main thread, so its messages run on the UI thread even when the
		// engine calls showDialog from the GL thread.
		mCocos2dxHandler = new Cocos2dxFragmentActivityHandler(this);
		Cocos2dxHelper.init(this, this);
		// The layout is ready when onCreate returns, so subclasses may use their views right after
		// super.onCreate.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Cocos2dxHelper.onResume();
		// The GL view exists only after init() has called initLayout().
		if (mGLSurfaceView != null) {
			mGLSurfaceView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Cocos2dxHelper.onPause();
		if (mGLSurfaceView != null) {
			mGLSurfaceView.onPause();
		}
	}

	/**
	 * Sets the content view and the views of the subclass; called at the end of onCreate.
	 */
	public abstract void init();

	/**
	 * Finds the GL view and the edit text in the current layout and wires renderer and edit text.
	 */
	protected void initLayout(int glSurfaceViewId, int editTextId) {
		mGLSurfaceView = findViewById(glSurfaceViewId);
		Cocos2dxEditText editText = findViewById(editTextId);
		mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
		mGLSurfaceView.setCocos2dxEditText(editText);
	}

	public Context getContext() {
		return this;
	}

	@Override
	public void showDialog(String pTitle, String pMessage) {
		// Posted to the handler, so the dialog is built on the UI thread rather than the calling
		// thread.
		Message msg = new Message();
		msg.what = Cocos2dxFragmentActivityHandler.HANDLER_SHOW_DIALOG;
		msg.obj = new Cocos2dxFragmentActivityHandler.DialogMessage(pTitle, pMessage);
		mCocos2dxHandler.sendMessage(msg);
	}

	@Override
	public void showEditTextDialog(String pTitle, String pContent, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength) {
		Message msg = new Message();
		msg.what = Cocos2dxFragmentActivityHandler.HANDLER_SHOW_EDITBOX_DIALOG;
		msg.obj = new Cocos2dxFragmentActivityHandler.EditBoxMessage(pTitle, pContent, pInputMode, pInputFlag, pReturnType, pMaxLength);
		mCocos2dxHandler.sendMessage(msg);
	}

	@Override
	public void runOnGLThread(final Runnable pRunnable) {
		// Needs initLayout() to have run; the runnable runs on the GL thread, not the caller's.
		mGLSurfaceView.queueEvent(pRunnable);
	}
}
