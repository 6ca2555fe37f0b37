/*
 * Shows the alert and edit-box dialogs that cocos2d-x requests, by receiving Messages on the
 * Looper of the thread that built this Handler. A caller puts a DialogMessage or EditBoxMessage in
 * msg.obj and sets the matching what code. handleMessage drops the message if the activity has
 * been collected or is finishing, then builds the dialog for that activity. The edit-box dialog
 * returns text to the engine only through its OK button.
 */
package jp.dorravel.framework.maidengine.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.widget.EditText;

import org.cocos2dx.lib.Cocos2dxHelper;

import java.lang.ref.WeakReference;

/**
 * Shows the dialogs cocos2d-x asks for on the UI thread of the given activity.
 * what 1: alert for a DialogMessage, what 2: edit-box dialog for an EditBoxMessage.
 */
public class Cocos2dxFragmentActivityHandler extends Handler {
    public static final int HANDLER_SHOW_DIALOG = 1;
    public static final int HANDLER_SHOW_EDITBOX_DIALOG = 2;

    // The activity is held weakly so a pending message does not keep it alive.
    private final WeakReference<Activity> mActivity;

    public Cocos2dxFragmentActivityHandler(Activity activity) {
        // A pending message in the queue references only this weak reference, so the message alone
        // does not keep the activity alive.
        mActivity = new WeakReference<Activity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        Activity activity = mActivity.get();
        // No dialog is built for an activity that is already gone or is going away.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The cast of msg.obj must match what: what 1 carrying an EditBoxMessage would throw
        // ClassCastException.
        switch (msg.what) {
            case HANDLER_SHOW_DIALOG:
                showDialog(activity, (DialogMessage) msg.obj);
                break;
            case HANDLER_SHOW_EDITBOX_DIALOG:
                showEditBoxDialog(activity, (EditBoxMessage) msg.obj);
                break;
            default:
                // Any other code goes to Handler's default handling, which does nothing.
                super.handleMessage(msg);
                break;
        }
    }

    private void showDialog(Activity activity, DialogMessage dialogMessage) {
        new AlertDialog.Builder(activity)
                .setTitle(dialogMessage.title)
                .setMessage(dialogMessage.message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    private void showEditBoxDialog(Activity activity, EditBoxMessage editBoxMessage) {
        final EditText editText = new EditText(activity);
        editText.setSingleLine(true);
        // A maxLength of 0 or less means no limit. A positive value such as 10 installs a
        // LengthFilter that cuts typed or pasted input at 10 characters.
        if (editBoxMessage.maxLength > 0) {
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(editBoxMessage.maxLength)});
        }
        // The filter is installed before the text is set, so initial content of 15 characters with
        // maxLength 10 shows only its first 10.
        editText.setText(editBoxMessage.content);
        // Cancelling or dismissing the dialog without pressing OK sends no result to the engine.
        new AlertDialog.Builder(activity)
                .setTitle(editBoxMessage.title)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK hands the typed text to the engine.
                        Cocos2dxHelper.setEditTextDialogResult(editText.getText().toString());
                    }
                })
                .create()
                .show();
    }

    /**
     * Payload for HANDLER_SHOW_DIALOG.
     */
    public static class DialogMessage {
        public String title;
        public String message;

        public DialogMessage(String title, String message) {
            this.title = title;
            this.message = message;
        }
    }

    /**
     * Payload for HANDLER_SHOW_EDITBOX_DIALOG.
     */
    public static class EditBoxMessage {
        public String title;
        public String content;
        public int inputMode;
        public int inputFlag;
        public int returnType;
        public int maxLength;

        public EditBoxMessage(String title, String content, int inputMode, int inputFlag, int returnType, int maxLength) {
            this.title = title;
            this.content = content;
            this.inputMode = inputMode;
            this.inputFlag = inputFlag;
            this.returnType = returnType;
            this.maxLength = maxLength;
        }
    }
}
