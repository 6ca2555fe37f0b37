/*
 * A thin service that forwards the scheduling and cancelling of the notification alarm to the
 * single AlarmReceiver created in its constructor; binding returns null.
 */
package jp.dorravel.novel.jks.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class AlarmService extends Service {

    private AlarmReceiver alarmReceiver;

    public AlarmService() {
        alarmReceiver = new AlarmReceiver();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * This is a plain overload, not the Service lifecycle callback, so it runs only when code
     * calls it directly with a context.
     */
    public void onStart(Context context, final int interval, final String message) {
        alarmReceiver.setAlarm(context, interval, message);
    }

    public void onStop(Context context) {
        alarmReceiver.cancelAlarm(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
