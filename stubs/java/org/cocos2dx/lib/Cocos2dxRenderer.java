// Stand-in for the Cocos2d-x engine's Cocos2dxRenderer (org.cocos2dx.lib). The class comment below says what it does.
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the Cocos2d-x engine's Cocos2dxRenderer (org.cocos2dx.lib). The engine draws its
 * scenes from native code; there is none here, so this renderer draws nothing.
 */
public class Cocos2dxRenderer implements GLSurfaceView.Renderer {

	@Override
	public void onSurfaceCreated(final GL10 pGL10, final EGLConfig pEGLConfig) {
	}

	@Override
	public void onSurfaceChanged(final GL10 pGL10, final int pWidth, final int pHeight) {
	}

	@Override
	public void onDrawFrame(final GL10 pGL10) {
	}
}
