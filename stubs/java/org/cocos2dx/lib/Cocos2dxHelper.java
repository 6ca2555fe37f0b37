// Stand-in for the Cocos2d-x engine's Cocos2dxHelper (org.cocos2dx.lib). The class comment below says what it does.
package org.cocos2dx.lib;

import android.content.Context;

/**
 * Stand-in for the Cocos2d-x engine's Cocos2dxHelper (org.cocos2dx.lib), with the members the app
 * calls. There is no native engine and no sound engine here, so resume and pause have nothing to
 * pass on, and the edit-box dialog's text is kept as what the engine has received.
 */
public class Cocos2dxHelper {

	private static Cocos2dxHelperListener sCocos2dxHelperListener;
	private static String sEditTextDialogResult;

	public static void init(final Context pContext, final Cocos2dxHelperListener pCocos2dxHelperListener) {
		sCocos2dxHelperListener = pCocos2dxHelperListener;
	}

	public static void onResume() {
	}

	public static void onPause() {
	}

	public static void setEditTextDialogResult(final String pResult) {
		sCocos2dxHelperListener.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				sEditTextDialogResult = pResult;
			}
		});
	}

	public interface Cocos2dxHelperListener {
		public void showDialog(final String pTitle, final String pMessage);

		public void showEditTextDialog(final String pTitle, final String pMessage, final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength);

		public void runOnGLThread(final Runnable pRunnable);
	}
}
