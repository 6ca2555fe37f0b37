// Stand-in for the Cocos2d-x engine's Cocos2dxEditText (org.cocos2dx.lib). The class comment below says what it does.
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Stand-in for the Cocos2d-x engine's Cocos2dxEditText (org.cocos2dx.lib), with the members the
 * app calls: it takes every key, and the back key hands the focus back to the GL view.
 */
public class Cocos2dxEditText extends EditText {

	private Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;

	public Cocos2dxEditText(final Context pContext) {
		super(pContext);
	}

	public Cocos2dxEditText(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public Cocos2dxEditText(final Context pContext, final AttributeSet pAttrs, final int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
	}

	public void setCocos2dxGLSurfaceView(final Cocos2dxGLSurfaceView pCocos2dxGLSurfaceView) {
		mCocos2dxGLSurfaceView = pCocos2dxGLSurfaceView;
	}

	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
		super.onKeyDown(pKeyCode, pKeyEvent);
		if (pKeyCode == KeyEvent.KEYCODE_BACK && mCocos2dxGLSurfaceView != null) {
			mCocos2dxGLSurfaceView.requestFocus();
		}
		return true;
	}
}
