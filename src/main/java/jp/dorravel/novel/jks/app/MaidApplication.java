/*
 * Sets up process-wide services when the application starts: first the app and purchase loggers,
 * each switched on or off by a resource flag, then the image and audio loaders, then the
 * notifications SDK with its callback. Logging is configured before the rest, so the later
 * initializers can already log.
 */
package jp.dorravel.novel.jks.app;

import android.app.Application;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;
import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import jp.dorravel.framework.maidengine.util.AudioProcessor;
import jp.dorravel.framework.maidengine.util.ImageProcessor;
import jp.dorravel.lib.payment.v3.Security;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;
import jp.dorravel.framework.maidengine.util.log.ChannelLogFilter;
import jp.dorravel.framework.maidengine.util.log.LevelLogFilter;
import jp.dorravel.framework.maidengine.util.log.LogLevel;
import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.novel.jks.R;
import jp.dorravel.novel.jks.gcm.NotificationsCallback;

public class MaidApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 先に AppLog を有効化する
        boolean canAppLogEnable = getResources().getBoolean(R.bool.app_log);
        // Both flags come from boolean resources, so logging can differ per resource set without
        // code changes.
        boolean canPurchaseLogEnable = getResources().getBoolean(R.bool.purchase_log);
        AppLog.setTag(this);
        AppLog.setEnableLog(canAppLogEnable);
        AppLog.setLevelFilter(new LevelLogFilter(LogLevel.debug));
        // Logs at debug level and above pass the level filter; the channel filter passes the
        // debug, error, network and JavaScript channels.
        AppLog.setChannelFilter(new ChannelLogFilter(AppLogChannel.DEBUG | AppLogChannel.ERROR | AppLogChannel.NETWORK | AppLogChannel.JAVASCRIPT));
        // Purchase ログの有効化
        PurchaseLog.setEnableLog(canPurchaseLogEnable);
        PurchaseLog.setTag(this);
        // The application signature is read and logged only when purchase logging is enabled.
        if (canPurchaseLogEnable) {
            byte[] key = Security.getApplicationSignature(this);
            AppLog.logd(AppLogChannel.DEBUG, "[security] base64: %s", Security.byte2HexStr(key));
        }
        // ローダー初期化
        ImageProcessor.init(this);
        AudioProcessor.init(this);
        // Konect の実装
        IKonectNotificationsCallback notificationsCallback = new NotificationsCallback();
        // The callback is passed at initialization, before notifications are set up.
        KonectNotificationsAPI.initialize(this, notificationsCallback);
        // Set up notifications
        KonectNotificationsAPI.setupNotifications();
    }
}
