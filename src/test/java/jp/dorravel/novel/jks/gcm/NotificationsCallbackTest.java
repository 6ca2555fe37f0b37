/*
 * Checks that a launch from a notification reaches the app's callback, by counting the callback's
 * log line. The first launch carries no notification extras and logs nothing. A new intent with
 * the Konect id and message extras, delivered while the activity is paused and followed by resume,
 * must log the line once.
 */
package jp.dorravel.novel.jks.gcm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.novel.jks.AppHost;
import jp.dorravel.novel.jks.app.activity.MainActivity;

/** A launch from a push notification reaches the app's NotificationsCallback. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsCallbackTest {

    private static List<String> received() {
        // Only messages under the app's log tag that begin with the line for id n-1 and message
        // Hello are counted, so other log output can't change the count.
        return ShadowLog.getLogsForTag(AppLog.TAG).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("[TEST]Launched Notification. id =n-1message = Hello")).collect(Collectors.toList());
    }

    @Test
    public void notificationLaunchReachesTheCallback() {
        AppHost.prepare();
        ActivityController<MainActivity> controller = AppHost.launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, received().size());

        // The running (single task) activity gets the notification's intent.
        controller.pause().newIntent(new Intent(Intent.ACTION_MAIN).putExtra(KonectNotificationsAPI.EXTRA_ID, "n-1")
                .putExtra(KonectNotificationsAPI.EXTRA_MESSAGE, "Hello")).resume();
        // The callback's log line appears only after posted main-looper work has run.
        AppHost.idle();
        assertEquals(1, received().size());
    }
}
