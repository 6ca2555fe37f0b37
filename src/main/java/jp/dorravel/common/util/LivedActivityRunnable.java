/*
 * Runnable that holds its Activity only weakly and runs the subclass work only while that Activity
 * is still reachable and not finishing.
 */
package jp.dorravel.common.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * 生存中のActivityに対してのみ処理を行うべきテクを内包する
 *
 */
public abstract class LivedActivityRunnable implements Runnable {
    protected WeakReference<Activity> mReference;

    public LivedActivityRunnable(Activity activity) {
        mReference = new WeakReference<Activity>(activity);
    }

    @Override
    public void run() {
        Activity activity = mReference.get();
        // A collected or finishing Activity makes the run a silent no-op.
        if(activity != null && !activity.isFinishing())  {
            runOnLivedActivity();
        }
    }

    protected abstract void runOnLivedActivity();
}
