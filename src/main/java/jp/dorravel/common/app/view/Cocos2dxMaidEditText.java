/*
 * Wraps the Cocos2d-x text field so it records the surface view it is bound to and passes volume
 * key presses on unhandled. The setter keeps its own copy of the surface view and still forwards
 * it to the superclass. The key handler filters only the three volume key codes and gives every
 * other key to the superclass.
 */
package jp.dorravel.common.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * Cocos2dx edit text that keeps a reference to its surface view and ignores volume keys.
 */
public class Cocos2dxMaidEditText extends Cocos2dxEditText {

	/**
	 * Set only through setCocos2dxGLSurfaceView; it stays null until that is called.
	 */
	private Cocos2dxGLSurfaceView mCocos2dxGLSurfaceView;
	
	public Cocos2dxMaidEditText(Context pContext) {
		super(pContext);
	}

	public Cocos2dxMaidEditText(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public Cocos2dxMaidEditText(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
	}

	@Override
	public void setCocos2dxGLSurfaceView(final Cocos2dxGLSurfaceView pCocos2dxGLSurfaceView) {
		this.mCocos2dxGLSurfaceView = pCocos2dxGLSurfaceView;
		// The superclass also needs the view, so skipping this call would leave the base field
		// unbound.
		super.setCocos2dxGLSurfaceView(pCocos2dxGLSurfaceView);
	}

	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
		switch (pKeyCode) {
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
			// Returning false marks the event as unhandled, so Android carries on with its own
			// handling, such as changing the system volume, instead of the text field consuming
			// the key.
			return false;
		default:
			return super.onKeyDown(pKeyCode, pKeyEvent);
		}
	}
}
