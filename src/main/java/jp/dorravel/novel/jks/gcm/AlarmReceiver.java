/*
 * Schedules, cancels and delivers a delayed local notification. setAlarm registers a broadcast to
 * this receiver through AlarmManager, with the message as an extra. When the alarm fires,
 * onReceive builds a notification that opens MainActivity and posts it only if the top task's
 * package is not this app's. cancelAlarm finds the pending broadcast by the same component and
 * request code, so it removes whatever setAlarm last registered.
 */
package jp.dorravel.novel.jks.gcm;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.unicon_ltd.konect.sdk.KonectNotificationsService;

import java.util.Calendar;
import java.util.List;

import jp.dorravel.novel.jks.R;
import jp.dorravel.novel.jks.app.activity.MainActivity;

/**
 * 端末への通知を行うBroadcastReceiverクラス、自アプリがフォアグラウンドにない場合のみ
 * 通知を出す。
 *
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {
    private static int REQUEST_CODE_PENDING_INTENT = 100;
    private static int REQUEST_CODE_BROAD_CAST = 0;
    private static String KEY_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {

        // 処理中に端末がスリープしないようにする
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the notification is built and posted,
        // and it is released at the end of onReceive.
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();

        // 登録時に設定したmessagesを取り出す
        String messages = intent.getStringExtra(KEY_MESSAGE);

        // 通知作成
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(KonectNotificationsService.getIconResourceId(), "Message", System.currentTimeMillis());
        // 通知をクリックした時のintent
        Intent iSend = new Intent(context, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, REQUEST_CODE_PENDING_INTENT, iSend, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, context.getString(R.string.app_full_name), messages, pendingIntent);

        // 自アプリがフォアグラウンドでない場合のみ通知
        String packageName = getTopActivityPackageName(context);
        // getTopActivityPackageName returns an empty string when no task is reported, and that
        // never equals this package name, so the notification is still posted in that case.
        if (!packageName.equals(context.getPackageName())) {
            notification.defaults = Notification.DEFAULT_ALL;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Because the id is always 0, each new notification replaces the one already shown
            // instead of stacking.
            notificationManager.notify(0, notification);
        }
        wl.release();
    }

    /**
     * Returns the package of the top activity of the most recent task.
     */
    private String getTopActivityPackageName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        // No running task is visible once the app is closed, so no app of ours is in front.
        if (tasks.isEmpty()) {
            return "";
        }
        ComponentName topActivityName = tasks.get(0).topActivity;
        return topActivityName.getPackageName();
    }

    /**
     * AlarmManager経由で一定時間後に通知を出すためのIntentを登録する
     * @param context コンテキスト
     * @param interval インターバル(sec)
     * @param message 通知メッセージ
     */
    public void setAlarm(Context context, int interval, String message) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 時間が来た時にこのIntentが実行される
        Intent i = new Intent(context, AlarmReceiver.class);
        i.putExtra(KEY_MESSAGE, message);
        // PendingIntent matching ignores extras, so the same component and request code reuse one
        // pending broadcast. FLAG_UPDATE_CURRENT swaps in the new message, and set() with that
        // pending intent replaces any earlier alarm.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_BROAD_CAST, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // The interval is a number of seconds added to the current time; for example, 3600 fires
        // about an hour later, and RTC_WAKEUP wakes the device at that time.
        calendar.add(Calendar.SECOND, interval);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);
    }

    /**
     * 通知Alarmをキャンセルする
     * @param context コンテキスト
     */
    public void cancelAlarm(Context context) {
        Intent i = new Intent(context, AlarmReceiver.class);
        // This must build the same component and request code as setAlarm so the lookup finds that
        // pending broadcast; leaving out the extras here does not affect the match.
        PendingIntent sender = PendingIntent.getBroadcast(context, REQUEST_CODE_BROAD_CAST, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
