/*
 * Base activity that creates the banner, Noah, Fox and alarm clients in onCreate and keeps them
 * for its lifetime. Each Noah listener callback is handed to the Noah client, except onPurchased,
 * which only logs, and the review, reward view, point use and point balance callbacks, which do
 * nothing. On each resume it passes the current intent to the notifications SDK and clears the
 * app's notifications. onNewIntent stores each new intent so that resume sees it.
 */
package jp.dorravel.novel.jks.app.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import java.util.List;

import jp.dorravel.common.app.activity.Cocos2dxMaidActivity;
import jp.dorravel.common.client.AppResourceLoader;
import jp.dorravel.common.client.AppResourceLoaderRequest;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;
import jp.dorravel.novel.jks.client.AppResourceLoaderRequestFactoryImpl;
import jp.dorravel.novel.jks.client.ad.BannerAdClient;
import jp.dorravel.novel.jks.client.ad.FoxClient;
import jp.dorravel.novel.jks.client.ad.NoahClientImpl;
import jp.dorravel.novel.jks.gcm.AlarmService;
import jp.dorravel.plugin.noah.NoahClient;
import jp.noahapps.sdk.Noah;

public abstract class AdvertisementSdkActivity extends Cocos2dxMaidActivity
        implements Noah.On15minutesListener, Noah.OnBannerListener, Noah.OnBannerViewListener, Noah.OnCommittedListener, Noah.OnConnectedListener,
                Noah.OnDeletedListener, Noah.OnGetPointListener, Noah.OnGUIDListener, Noah.OnPurchasedListener, Noah.OnReviewListener, Noah.OnRewardViewListener, Noah.OnUsePointListener {

    private BannerAdClient mBannerAdClient;
    private NoahClient mNoahClient;
    private FoxClient mFoxClient;
    private AlarmService mAlarmService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ad
        initBannerAdClient();
        // The clients are created here and later used without null checks by onResume, onPause and
        // the callbacks, so these calls must come first.
        initNoah();
        initFox();
        initAlarm();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would keep returning the intent that first
        // started the activity, and a notification intent arriving while it runs would not be
        // processed.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mNoahClient.onResume();
        mFoxClient.handleOnResume();

        // Look for notifications
        Intent intent = getIntent();
        // Runs on every resume with whatever intent is current, including one already processed.
        KonectNotificationsAPI.processIntent(intent);
        // cancelAll removes every notification this app has posted.
        clearNotificationManager();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mNoahClient.onPause();
    }

    public void initBannerAdClient() {
        // バナー広告
        mBannerAdClient = new BannerAdClient();
        BannerAdClient.check(this);
    }

    public void initNoah() {
        // Noah
        mNoahClient = new NoahClientImpl(this);
        mNoahClient.init();

        // Builds the my-page request from the application context and asks the shared loader to
        // save the invite id with it.
        AppResourceLoaderRequest request = new AppResourceLoaderRequestFactoryImpl()
                .createForMyPage(getApplicationContext());
        AppResourceLoader loader = AppResourceLoader.getInstance(getApplicationContext());
        loader.requestSaveInviteId(request);
    }

    public void closeNoahBanner() {
        mNoahClient.closeBanner();
    }

    /**
     * Cocos2d-x から呼び出す Noah Client の公開メソッド
     * @return Noah Client
     */
    public NoahClient getNoahClient() {
        // Returns null if called before initNoah has run.
        return mNoahClient;
    }

    /**
     * Noah のオファー表示用 Java ラッパーメソッド
     */
    public void noahShowOffer() {
        mNoahClient.noahShowOffer();
    }

    @Override
    public void on15minutes() {
        mNoahClient.on15minutes();
    }

    @Override
    public void onBanner(int responseCode) {
        mNoahClient.onBanner(responseCode);
    }

    @Override
    public void onBannerView(int responseCode, View view) {
        mNoahClient.onBannerView(responseCode, view);
    }

    @Override
    public void onCommit(int responseCode, String commitId) {
        mNoahClient.onCommit(responseCode, commitId);
    }

    @Override
    public void onConnect(int responseCode) {
        mNoahClient.onConnect(responseCode);
    }

    @Override
    public void onDelete(int responseCode) {
        mNoahClient.onDelete(responseCode);
    }

    @Override
    public void onGUID(int responseCode) {
        mNoahClient.onGUID(responseCode);
    }

    @Override
    public void onPurchased(int responseCode, List<String> purchasedItemList) {
        // Only this response code is handled; for it purchasedItemList must be non-null, since its
        // size is read. Other codes are ignored.
        if (responseCode == 900) {
            // 購入に成功した場合
            AppLog.logd(AppLogChannel.DEBUG,"[NoahController]Number of items: " + purchasedItemList.size());
            for (String purchasedItem : purchasedItemList) {
                AppLog.logd(AppLogChannel.DEBUG,"[NoahController]Item ID: " + purchasedItem);
            }
            AppLog.logd(AppLogChannel.DEBUG,"[NoahController]END of ITEM LIST");
        }
    }

    @Override
    public void onReview(int responseCode) {
        // 何もしない
    }

    @Override
    public void onRewardView(int responseCode, View view) {
        // 何もしない
    }

    @Override
    public void onUsedPoint(int responseCode, int usedPoint) {
        // 何もしない
    }

    @Override
    public void onGetPoint(int responseCode, int pointBalance) {
        // 何もしない
    }

    public void initFox() {
        // fox
        mFoxClient = new FoxClient(this);
        // A conversion is sent each time onCreate runs, including when the activity is re-created.
        mFoxClient.sendConversion();
    }

    public FoxClient getFoxClient() {
        return mFoxClient;
    }

    public void clearNotificationManager() {
        NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancelAll();
    }

    /**
     * アラームの準備
     */
    protected void initAlarm() {
        // アラーム
        mAlarmService = new AlarmService();
    }

    public void startAlarmService(String second, String message) {
        // The service is stopped first on every start, so callers need not stop it before
        // restarting.
        stopAlarmService();
        // second is parsed as a decimal int, so "30" gives 30, while "30s" or null throws
        // NumberFormatException after the stop above but before the start.
        mAlarmService.onStart(getApplicationContext(), Integer.parseInt(second), message);
    }

    public void stopAlarmService() {
        mAlarmService.onStop(getApplicationContext());
    }
}
