// Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView (org.cocos2dx.lib). The class comment below says what it does.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Stand-in for the Cocos2d-x engine's Cocos2dxGLSurfaceView (org.cocos2dx.lib), with the members
 * the app calls. There is no GL here: the renderer is only kept (GLSurfaceView.setRenderer would
 * start a GL thread), so no GL thread exists and queueEvent runs the event itself at once.
 */
public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private Cocos2dxRenderer mCocos2dxRenderer;
	private Cocos2dxEditText mCocos2dxEditText;

	public Cocos2dxGLSurfaceView(final Context pContext) {
		super(pContext);
		setFocusableInTouchMode(true);
	}

	public Cocos2dxGLSurfaceView(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
		setFocusableInTouchMode(true);
	}

	public void setCocos2dxRenderer(final Cocos2dxRenderer pRenderer) {
		mCocos2dxRenderer = pRenderer;
	}

	public void setCocos2dxEditText(final Cocos2dxEditText pCocos2dxEditText) {
		mCocos2dxEditText = pCocos2dxEditText;
		if (pCocos2dxEditText != null) {
			pCocos2dxEditText.setCocos2dxGLSurfaceView(this);
		}
	}

	@Override
	public void queueEvent(final Runnable pRunnable) {
		pRunnable.run();
	}
}
