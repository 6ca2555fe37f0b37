/*
 * Receives the notifications SDK callback for a launch from a tapped notification and only writes
 * the id and message to the debug log channel; it does not read the extra JSON.
 */
package jp.dorravel.novel.jks.gcm;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;

import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

import org.json.JSONObject;

/**
 * アプリ連携 Notifications SDK からの通知を受け取るためのコールバッククラス
 *
 */
public class NotificationsCallback implements IKonectNotificationsCallback {

    /**
     * メッセージをタップするとこのメソッドが呼ばれる
     */
    @Override
    public void onLaunchFromNotification(String id, String message, JSONObject extra) {
        AppLog.logd(AppLogChannel.DEBUG, "[TEST]Launched Notification. id =" + id + "message = " + message);
    }
    
}
