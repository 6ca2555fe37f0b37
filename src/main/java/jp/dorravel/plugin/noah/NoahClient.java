/*
 * Wraps the Noah ad SDK for one activity, and subclasses supply the app id, action id, secret key,
 * layout ids and debug mode. init resets a banner-shown flag kept in private preferences, and
 * connectAndCommit (also called from onResume) opens the SDK connection. The result callbacks
 * treat 900 as success and 901 as failure, as getResultString labels them; onConnect, onBanner,
 * onRewardView and onCommit each retry a failure up to RETRY_MAX times with their own counter. A
 * successful connect requests the banner only while the flag is unset, then loads the GUID from
 * the saved MyPage invite id, which later goes to the offer activity. Work on views is posted to
 * the UI thread in LivedActivityRunnable subclasses.
 */
package jp.dorravel.plugin.noah;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.List;

import jp.dorravel.common.model.json.MyPageJson;
import jp.dorravel.common.util.LivedActivityRunnable;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;
import jp.noahapps.sdk.Noah;

public abstract class NoahClient {

	/**
	 * The preference file and key hold the banner-shown flag that is shared by init,
	 * setBannerShowen and isBannerShowen.
	 */
	private static final String PREFERENCE_NAME="pref";
	private static final String KEY_NOAH_BANNER="noah_banner";

	/**
	 * Trace: failures arriving with counter 0, 1 and 2 each retry and raise the counter to 3; the
	 * fourth failure only resets the counter to 0 without retrying, so the next failure starts a
	 * fresh round.
	 */
	public static final int RETRY_MAX = 3;

	private final Activity mActivity;
	/**
	 * Stays null until setGameUserId runs and may also hold an empty id; startOfferActivity passes
	 * it on as it is.
	 */
	private String mGameUserId=null;
	private int onConnectRetryNum=0;
	private int onRewardViewRetryNum=0;
	private int onCommitRetryNum=0;
	private int onBannerRetryNum=0;
	/**
	 * The banner and its container are set only by getBanner on the UI thread; until then
	 * closeBanner does nothing past saving the flag.
	 */
	private View mBanner;
	private LinearLayout mLinearLayout;

	protected abstract String getAppId();
	protected abstract String getActionId();
	protected abstract String getSecretKey();
	protected abstract int getNoahBannerLayoutId();
	protected abstract int getNoahRewordLayoutId();
	protected abstract boolean isDebugMode();

	public NoahClient(Activity activity){
		mActivity=activity;
	}

	protected Context getContext(){
		return mActivity;
	}

	private String getGameUserId(){
		return mGameUserId;
	}

	public void init(){
		Noah.setDebugMode(isDebugMode());
		//NoAHバナー表示済みフラグをリセット
        SharedPreferences pref = mActivity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_NOAH_BANNER, false);
        editor.commit();
	}

	public void connectAndCommit(){
	    Noah.connect(mActivity, getAppId(), getSecretKey(), 0, getActionId());
	}

	public void getBanner(){
		mActivity.runOnUiThread(new LivedActivityRunnable(mActivity) {
			@Override
			protected void runOnLivedActivity() {
				//バナーのレイアウト作り
				mLinearLayout = mActivity.findViewById(getNoahBannerLayoutId());
				RelativeLayout.LayoutParams param= new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.CENTER_HORIZONTAL);
				param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				//バナーを表示
				Noah.setBannerEffect(401);
				mBanner=Noah.getBanner(100);
				// Skips the work when there is no banner or it is already attached to this
				// container, so a repeated call does not add the same view twice.
				if(mBanner!=null
						&&mBanner.getParent()!=mLinearLayout) {
					AppLog.logd(AppLogChannel.DEBUG, "show getBanner");
					mLinearLayout.removeAllViews();
					// These are RelativeLayout params, so they center the container at the bottom
					// of a RelativeLayout parent.
					mLinearLayout.setLayoutParams(param);
					mLinearLayout.addView(mBanner);
				}
			}
		});
	}

	public void closeBanner(){
		// The flag is saved before the null check, so a close with no banner still stops later
		// connects from asking for one.
		setBannerShowen();
		if(mBanner==null
				||mLinearLayout==null) {
			return;
		}
		Noah.closeBanner();
		mBanner.setVisibility(View.GONE);
		mLinearLayout.removeAllViews();
	}

	public void setBannerShowen(){
		//NoAHバナー表示済みフラグを保存
		SharedPreferences p = mActivity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor e = p.edit();
		e.putBoolean(KEY_NOAH_BANNER, true);
		e.commit();
	}
	public boolean isBannerShowen(){
		//NoAHバナー表示済みフラグを取得
		SharedPreferences p = mActivity.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
		return p.getBoolean(KEY_NOAH_BANNER,false);
	}

	public void startOfferActivity(){
		RunnableStartOfferActivity runnable=new RunnableStartOfferActivity(mActivity);
		// The GUID is captured when the runnable is built, before it is posted.
		runnable.setGuid(getGameUserId());
		mActivity.runOnUiThread(runnable);
	}

	public void showNewReward(){
		mActivity.runOnUiThread(new LivedActivityRunnable(mActivity) {
			@Override
			protected void runOnLivedActivity() {
				Noah.getRewardView();
			}
		});
	}

	public void noahShowOffer(){
		MyPageJson json = new MyPageJson();
        json.load(mActivity.getApplicationContext());
		// The offer opens only when the saved MyPage data has an invite id, the same value
		// setGameUserId sends as the GUID.
		if(json.getInviteId()!=null){
			startOfferActivity();
		}
	}

	public void onConnect(int result) {
		switch (result) {
		case 900:
			onConnectRetryNum=0;
			// On success the banner is requested only if not already shown, then the GUID is
			// loaded and sent.
			if(!isBannerShowen()) {getBanner();}
			setGameUserId();
			break;
		case 901:
			if (onConnectRetryNum<RETRY_MAX) {
				onConnectRetryNum++;
				connectAndCommit();
			} else {
				onConnectRetryNum=0;
			}
			break;
		}

	}
	public void onDelete(int result){
	}

	public void onBannerView(int result, View view){ }
	public void onRewardView(int result, View view){
		switch(result){
			case 900:
				onRewardViewRetryNum = 0;
				// 新着のReward通知にViewを追加
				LinearLayout rewardLayout = mActivity.findViewById(getNoahRewordLayoutId());
				// On success the reward layout's old content is replaced by the view the SDK
				// passed in.
				rewardLayout.removeAllViews();
				rewardLayout.addView(view);
				break;
			case 901:
				if (onRewardViewRetryNum < RETRY_MAX) {
					onRewardViewRetryNum++;
					showNewReward();
				} else {
					onRewardViewRetryNum = 0;
				}
				break;
		}
	}

	public void onCommit(int result, String action_id){
		switch (result) {
		case 900:
			onCommitRetryNum=0;
			break;

		case 901:
			if (onCommitRetryNum < RETRY_MAX) {
				onCommitRetryNum++;
				// A failed commit retries only the commit with the same action id and does not
				// reconnect.
				Noah.commit(getActionId());
			} else {
				onCommitRetryNum = 0;
			}
			break;
		}
	}
	public void onPurchased(int result, List<String> goods_list){ }
	public void onReview(int result){ }
	public void onGetPoint(int result, int point){ }
	public void onUsedPoint(int result, int point){ }
	public void on15minutes(){ }

	// GUID送信の結果を受け取るコールバック
	public void  onGUID(int result) {
		switch (result) {
		case 900:
			// Only a successful GUID send logs the status; other results are ignored.
			noahStatus();
			break;

		default:
			break;
		}
	}

	public void onBanner(int result){
		AppLog.logd(AppLogChannel.DEBUG, "show getBanner result"+result);
		switch(result){
		case 900:
			AppLog.logd(AppLogChannel.DEBUG, "show getBanner success");
			onBannerRetryNum=0;
			// Saving the flag here makes later connect successes skip getBanner until init resets
			// it.
			setBannerShowen();
			break;
		case 901:
			// Banner failures retry at most RETRY_MAX (3) times while the flag is unset, like
			// connect.
			if (onBannerRetryNum<RETRY_MAX) {
				onBannerRetryNum++;
				if(!isBannerShowen()) {getBanner();}
			} else {
				onBannerRetryNum=0;
			}
			break;
		}
	}

	private String getResultString(int result) {
		// Codes with no case here come back as "UNKNOWN".
		String result_str = "UNKNOWN";
		switch (result) {
		case 900:
			result_str = "SUCCESS";
			break;
		case 901:
			result_str = "FAILURE";
			break;
		case 902:
			result_str = "TOUCHED";
			break;
		case 903:
			result_str = "CLOSE";
			break;
		case 904:
			result_str = "CHANGED";
			break;
		case 800:
			result_str = "UNCONNECTED";
			break;
		case 600:
			result_str = "COMMIT OVER";
			break;
		case 700:
			result_str = "LACK OF POINT";
			break;
		case 701:
			result_str = "MISMATCHING";
			break;
		}
		return result_str;
	}

	public int getNewRewardNum(){
		return Noah.getRewardNum();
	}
	public boolean hasNewOffer(){
		return Noah.hasNewOffer();
	}
	public boolean getOfferFlag(){
		return Noah.getOfferFlag();
	}


	// 現在のNoAHステータスを表示
	public void noahStatus() {
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]SDK VERSION: 1.6.2");
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]APP ID     : " + getAppId());
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]OFFER ID   : " + getActionId());
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]GUID       : " + mGameUserId);
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]DEBUG MODE : " + Noah.isDebugMode());
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]NOAH ID    : " + Noah.getNoahID());
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]CHECK TOKEN: " + Noah.getValidityCheckToken());
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]BANNER     : " + Noah.getBannerFlag());
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]BANNER WALL: " + Noah.getBannerWallFlag());
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]OFFER      : " + Noah.getOfferFlag());
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]SHOP       : " + Noah.getShopFlag());
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]REVIEW     : " + Noah.getReviewFlag());
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]REWARD     : " + Noah.getRewardFlag());
		AppLog.logd(AppLogChannel.DEBUG, "[NoahController]NEW OFFER  : " + Noah.hasNewOffer());
	}

	public void onPause(){
		Noah.onPause();
	}
	public void onResume(){
		// Debug mode is applied again before reconnecting; the connect result comes back through
		// onConnect.
		Noah.setDebugMode(isDebugMode() /* デバッグモード */);
		connectAndCommit();
	}

    public void setGameUserId() {
        MyPageJson json = new MyPageJson();
        json.load(mActivity.getApplicationContext());
        // The field keeps whatever was read, even null or empty, but only a non-empty id is sent
        // to the SDK.
        mGameUserId=json.getInviteId();
        AppLog.logd(AppLogChannel.DEBUG, "[noah_client] setguid : ",mGameUserId);
		if(mGameUserId!=null
				&&!mGameUserId.equals("")){
			Noah.setGUID(mGameUserId);
			AppLog.logd(AppLogChannel.DEBUG, "[noah_client] GameUserId -> " + mGameUserId);
		} else {
			AppLog.logd(AppLogChannel.DEBUG, "[noah_client] GameUserId is void");
		}
    }

	public void startBannerWallActivity(){
		mActivity.runOnUiThread(new LivedActivityRunnable(mActivity) {
			@Override
			protected void runOnLivedActivity() {
				Noah.startBannerWallActivity(4);
			}
		});
	}

    /**
     * Carries the GUID that was set before posting, so the offer activity starts with the value
     * that was current at that moment.
     */
    private class RunnableStartOfferActivity extends LivedActivityRunnable {
    	private String guid;
		private void setGuid(String guid){
			this.guid=guid;
		}
		private String getGuid(){
			return this.guid;
		}
    	public RunnableStartOfferActivity(Activity activity) {
			super(activity);
		}
		@Override
		public void runOnLivedActivity(){
			Noah.startOfferActivity(guid,4);
		}
	}
}
