/*
 * Hosts a Cocos2d-x GL surface in a support-library Fragment and serves as its Cocos2dxHelper
 * listener. onCreateView inflates the layout and runs init, which creates a handler bound to the
 * host activity, wires the GL view to a renderer and an edit text, and finally registers this
 * fragment with Cocos2dxHelper. onResume and onPause pass on to both the helper and the view.
 * Dialog requests are posted as Messages to the handler, and GL tasks are queued on the surface
 * view. Both fields are set only by init, so lifecycle and helper callbacks assume onCreateView
 * has run and onDestroy has not.
 */
package jp.dorravel.framework.maidengine.app;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.dorravel.framework.maidengine.R;

import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class Cocos2dxFragment extends Fragment implements Cocos2dxHelper.Cocos2dxHelperListener {
    private static final String TAG = Cocos2dxFragment.class.getSimpleName();
    private Cocos2dxGLSurfaceView mGLSurfaceView;
    /**
     * Receives the Messages built in showDialog and showEditTextDialog; null before initHandler
     * and after onDestroy.
     */
    private Cocos2dxFragmentActivityHandler mHandler;

    //========================================================================//
    //Fragmentライフサイクルここから
    //========================================================================//
    // インスタンス生成時に実行される処理
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    //Fragmentの作成
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_glview, container, false);
        //初期化処理
        init(rootView);
        return rootView;
    }

    //Fragmentの再開時
    @Override
    public void onResume() {
        super.onResume();
        // The helper is resumed before the view here, and onPause pauses them in the same order.
        Cocos2dxHelper.onResume();
        this.mGLSurfaceView.onResume();
    }

    //Fragmentの休止
    @Override
    public void onPause() {
        super.onPause();

        Cocos2dxHelper.onPause();
        this.mGLSurfaceView.onPause();
    }

    //Fragmentの破棄
    @Override
    public void onDestroy() {
        // After this, a showDialog or runOnGLThread call reaching this fragment throws
        // NullPointerException.
        mGLSurfaceView = null;
        mHandler = null;
        super.onDestroy();
    }
    //========================================================================//
    //Fragmentライフサイクルここまで
    //========================================================================//

    //========================================================================//
    //自作メソッドここから
    //========================================================================//
    /**
     * 初期化処理
     * @param view
     */
    protected void init(View view){
        //アクションバーの初期化
        initActionBar();
        //ハンドラの初期化
        initHandler();
        //viewの初期化
        initView(view);
        //ヘルパーの初期化
        initHelper();
    }

    /**
     * Empty hook for subclasses; init calls it before any other setup step.
     */
    protected void initActionBar(){

    }

    protected void initHandler(){
        // getActivity() is non-null here because init runs from onCreateView, while the fragment
        // is attached.
        mHandler = new Cocos2dxFragmentActivityHandler(getActivity());
    }

    protected void initView(View view) {
        // Both ids must exist in fragment_glview, or initGLSurfaceView receives null and fails on
        // its first call.
        mGLSurfaceView = view.findViewById(R.id.glview);
        Cocos2dxEditText textField = view.findViewById(R.id.edit_text);
        this.initGLSurfaceView(mGLSurfaceView, textField);
    }

    protected void initHelper(){
        // Passing this makes the Cocos2dxHelper callbacks arrive at showDialog, showEditTextDialog
        // and runOnGLThread below.
        Cocos2dxHelper.init(getActivity(), this);
    }

    protected void initGLSurfaceView(Cocos2dxGLSurfaceView glSurfaceView, Cocos2dxEditText editText) {
        if (isAndroidEmulator()) {
            // GLSurfaceView arguments in order red, green, blue, alpha, depth, stencil: 8-bit
            // RGBA, a 16-bit depth buffer and no stencil buffer, set before the renderer is
            // attached.
            glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        }

        glSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
        glSurfaceView.setCocos2dxEditText(editText);
    }
    //========================================================================//
    //自作メソッドここまで
    //========================================================================//

    //========================================================================//
    //Helper
    //========================================================================//
    @Override
    public void showDialog(String pTitle, String pMessage) {
        Message msg = new Message();
        // msg.what tells the handler which dialog to show, and msg.obj carries its content.
        msg.what = Cocos2dxFragmentActivityHandler.HANDLER_SHOW_DIALOG;
        msg.obj = new Cocos2dxFragmentActivityHandler.DialogMessage(pTitle, pMessage);
        mHandler.sendMessage(msg);
    }

    @Override
    public void showEditTextDialog(String pTitle, String pContent, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength) {
        Message msg = new Message();
        msg.what = Cocos2dxFragmentActivityHandler.HANDLER_SHOW_EDITBOX_DIALOG;

        msg.obj = new Cocos2dxFragmentActivityHandler.EditBoxMessage(pTitle, pContent, pInputMode, pInputFlag, pReturnType, pMaxLength);
        mHandler.sendMessage(msg);
    }

    @Override
    public void runOnGLThread(final Runnable pRunnable) {
        // queueEvent runs the Runnable on the surface view's GL rendering thread, not on the
        // caller's thread.
        mGLSurfaceView.queueEvent(pRunnable);
    }

    private static final boolean isAndroidEmulator() {
        String model = Build.MODEL;
        String product = Build.PRODUCT;
        boolean isEmulator = false;
        Log.d(TAG, "model=" + model);
        Log.d(TAG, "product=" + product);
        if (product != null) {
            // Only PRODUCT decides, and MODEL is just logged; for example, "sdk_phone" matches
            // through "sdk_", while a null PRODUCT counts as a device.
            isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
        }

        Log.d(TAG, "isEmulator=" + isEmulator);

        return isEmulator;
    }
}
