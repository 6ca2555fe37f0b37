/*
 * Checks the page's local_notification request end to end. The page asks for two reminders, and
 * only the later one stays scheduled, as an RTC wake-up alarm. Firing that alarm makes the
 * receiver post a notification. The running-task list in the shadow ActivityManager decides what
 * the receiver sees as in front. With MainActivity on top nothing is posted. With the launcher on
 * top, or with no tasks at all, the message is shown with the app's full name, auto-cancel and an
 * intent back to MainActivity. setUp launches the activity and tearDown destroys it, so each test
 * works against one live page.
 */
package jp.dorravel.novel.jks.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import jp.dorravel.novel.jks.AppHost;
import jp.dorravel.novel.jks.R;
import jp.dorravel.novel.jks.app.activity.MainActivity;
import jp.dorravel.novel.jks.webkit.AppJsView;
import jp.dorravel.novel.jks.webkit.Page;

/** The page's local notification: the alarm it schedules, and what the receiver posts when it fires. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private Application mApp;
    /**
     * Kept so tearDown can take the same activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() {
        mApp = AppHost.prepare();
        mController = AppHost.launch(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    @Test
    public void pageAlarmNotifiesUnlessTheAppIsInFront() throws Exception {
        AppJsView view = mController.get().findViewById(R.id.jsview);
        long before = System.currentTimeMillis();
        // The second request replaces the first: one alarm is expected afterwards, due 3600 s from
        // now.
        Page.request(view, "local_notification?second=60&message=" + Uri.encode("old"));
        Page.request(view, "local_notification?second=3600&message=" + Uri.encode("また来てね"));
        long after = System.currentTimeMillis();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // 3600 s is 3,600,000 ms, added to clock readings taken before and after the requests, so
        // the trigger must fall between those two bounds.
        assertTrue(alarm.triggerAtTime >= before + 3600000L && alarm.triggerAtTime <= after + 3600000L);

        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
        // With MainActivity on top the app counts as in front, so firing the alarm must not post
        // anything.
        inFront(new ComponentName(mApp, MainActivity.class));
        alarms.fireAlarm(alarm);
        // The receiver's work is finished on the main looper before the notification is checked.
        AppHost.idle();
        assertNull(notifications.getNotification(0));

        inFront(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
        // Sending the alarm's PendingIntent directly delivers the same broadcast again, this time
        // with the launcher in front.
        alarm.operation.send();
        AppHost.idle();
        Notification notification = notifications.getNotification(0);
        assertEquals("また来てね", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(mApp.getString(R.string.app_full_name),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification dismisses it.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Once the app is closed no running task is visible, and the reminder still comes.
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // With no running tasks, nothing counts as in front.
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
        alarm.operation.send();
        AppHost.idle();
        assertEquals("また来てね", notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private void inFront(ComponentName top) {
        // The top activity of this single task decides what the receiver sees as in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }
}
