/*
 * Boots the app in Robolectric with a launcher intent and runs three seconds of real time with the
 * main looper following along. It then prints a plain-text report: the scene playing, which layers
 * are visible, whether the action bar shows, the page the web view last loaded, the latest dialog
 * and toast, every notification, the saved invite id, and the requests the stub server logged.
 */
package jp.dorravel.novel.jks;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.dorravel.common.model.json.MyPageJson;
import jp.dorravel.novel.jks.app.activity.MainActivity;
import stubs.jni.ShadowSceneConnector;

/**
 * The start command (see README): launches the app as a phone's launcher would and prints what the
 * screen shows. Not a test: it asserts nothing, and the test run leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Must run before launch, because it resets the stub server, the store stub and the static
        // state the activity reads.
        AppHost.prepare();
        // ACTION_MAIN with CATEGORY_LAUNCHER is the intent a home screen sends for an app icon.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = AppHost.launch(launcher).get();
        // Server replies and delayed UI work get three seconds to land before anything is read.
        AppHost.settle(3000);

        WebView webView = activity.findViewById(R.id.jsview);
        System.out.println("== The screen");
        System.out.println("scene playing: " + ShadowSceneConnector.lastScene() + " " + ShadowSceneConnector.lastParameter());
        System.out.println("web view visible: " + isShown(activity, R.id.jsview));
        System.out.println("resource progress layer visible: " + isShown(activity, R.id.progress_layer));
        System.out.println("web progress layer visible: " + isShown(activity, R.id.web_progress_layer));
        System.out.println("action bar visible: " + activity.getSupportActionBar().isShowing());
        // Content loaded with loadDataWithBaseURL is reported by its base URL. Otherwise the
        // report shows the last URL given to loadUrl, or null if neither was called.
        String loaded = shadowOf(webView).getLastLoadDataWithBaseURL() != null
                ? shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl : shadowOf(webView).getLastLoadedUrl();
        System.out.println("web view last loaded: " + loaded);
        // Only the most recent dialog and toast are reported.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog: " + (dialog == null ? "none" : shadowOf(dialog).getMessage()));
        System.out.println("toast: " + (ShadowToast.getTextOfLatestToast() == null ? "none" : ShadowToast.getTextOfLatestToast()));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Prints each posted notification with its title and the number of actions it has.
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " (" + notification.actions.length + " actions)");
        }
        System.out.println("invite id saved: " + MyPageJson.getSavedInviteId(activity));
        // The stub server's request log, as method-and-path strings.
        System.out.println("server answered: " + AppHost.server().getRequests());
    }

    private static boolean isShown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
