package jp.dorravel.framework.maidengine.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.dorravel.framework.maidengine.R;

/** Cocos2dxFragment in a host activity: its GL view, the helper's dialogs and GL-thread tasks. */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxFragmentTest {

    private FragmentActivity mHost;

    private Cocos2dxFragment host() {
        mHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Cocos2dxFragment fragment = new Cocos2dxFragment();
        mHost.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        mHost.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void hostedFragmentWiresTheGlViewAndAnswersTheHelper() {
        Cocos2dxFragment fragment = host();

        Object glView = mHost.findViewById(R.id.glview);
        Object editText = mHost.findViewById(R.id.edit_text);
        assertTrue(ReflectionHelpers.getField(glView, "mCocos2dxRenderer") instanceof Cocos2dxRenderer);
        assertSame(editText, ReflectionHelpers.getField(glView, "mCocos2dxEditText"));
        assertSame(glView, ReflectionHelpers.getField(editText, "mCocos2dxGLSurfaceView"));
        assertSame(fragment, ReflectionHelpers.getStaticField(Cocos2dxHelper.class, "sCocos2dxHelperListener"));

        fragment.showDialog("Title", "Message");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        // The edit box keeps the content within its maximum length.
        fragment.showEditTextDialog("Name", "abcdefgh", 0, 0, 0, 5);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Name", shadowOf(dialog).getTitle());
        assertEquals("abcde", ((EditText) shadowOf(dialog).getView()).getText().toString());

        final boolean[] ran = {false};
        fragment.runOnGLThread(() -> ran[0] = true);
        assertTrue(ran[0]);
    }

    @Test
    public void editBoxOkHandsTheEditedTextToTheEngine() {
        Cocos2dxFragment fragment = host();
        fragment.showEditTextDialog("Name", "Ray", 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Megumi");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Megumi", ReflectionHelpers.getStaticField(Cocos2dxHelper.class, "sEditTextDialogResult"));
    }
}
