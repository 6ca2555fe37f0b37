/*
 * Connects the shared JsObject bridge to this app: its overrides supply the string resource ids
 * for share and cache-cleared messages, turn names sent from JavaScript into asset paths through
 * the app's media types, and build the payment sku list task and the conversation toast factory.
 * The methods annotated with NativeCallInterface take URI-path calls from the web page and pass
 * them to the ad clients that the hosting activity holds. getJsObjectActivityInterface, startFox
 * and startNoah cast the activity to MainActivity, so they need that activity type, while
 * isEnableNoahOffer checks the type before it casts.
 */
package jp.dorravel.novel.jks.webkit;

import android.app.Activity;
import android.content.Context;

import jp.dorravel.common.app.view.ConversationToastFactory;
import jp.dorravel.common.webkit.JsObject;
import jp.dorravel.common.webkit.JsObjectActivityInterface;
import jp.dorravel.common.webkit.JsView;
import jp.dorravel.common.webkit.NativeCallInterface;
import jp.dorravel.lib.payment.v3.task.SkuListTask;
import jp.dorravel.novel.jks.R;
import jp.dorravel.novel.jks.app.activity.AdvertisementSdkActivity;
import jp.dorravel.novel.jks.app.activity.MainActivity;
import jp.dorravel.novel.jks.app.view.ConversationToastFactoryImpl;
import jp.dorravel.novel.jks.client.ad.FoxClient;
import jp.dorravel.novel.jks.media.CharacterSampleVoice;
import jp.dorravel.novel.jks.media.WebBackgroundMusic;
import jp.dorravel.novel.jks.media.WebSoundEffect;
import jp.dorravel.novel.jks.payment.PaymentSettings;
import jp.dorravel.plugin.noah.NoahClient;

/**
 * アプリ用JavaScriptオブジェクト。
 */
public class AppJsObject extends JsObject {

	/**
	 * The same activity given to the superclass, kept here so the overrides can cast it to the
	 * app's activity types.
	 */
	private Activity mActivity;

	public AppJsObject(Activity activity, JsView jsview) {
		super(activity, jsview);

		mActivity = activity;
	}

	@Override
	protected JsObjectActivityInterface getJsObjectActivityInterface() {
		// A ClassCastException is thrown here if the view was created by any activity other than
		// MainActivity.
		return (MainActivity) mActivity;
	}

	@Override
	protected int getShareActivityNotFoundId() {
		return R.string.share_activity_not_found;
	}

	@Override
	protected int getShareNameLineId() {
		return R.string.share_name_line;
	}

	@Override
	protected int getShareLinkLineId() {
		return R.string.share_line_link;
	}

	@Override
	protected int getShareNameTwitterId() {
		return R.string.share_name_twitter;
	}

	@Override
	protected int getShareLinkTwitterId() {
		return R.string.share_twitter_link;
	}

	@Override
	protected int getCacheClearedId() {
		return R.string.cache_cleared;
	}

	@Override
	protected String getCharacterSampleVoiceAssetPath(String character)
			throws IllegalArgumentException {
        // Any IllegalArgumentException from the name lookup is declared and left to the caller.
        return CharacterSampleVoice.valueOf(character).getAssetPath();
	}

	@Override
	protected String getWebBgmAssetPath(String bgm) {
        return WebBackgroundMusic.fromString(bgm).getAssetPath();
	}

	@Override
	protected String getWebSoundEffectAssetPath(String sound) {
		return WebSoundEffect.fromString(sound).getAssetPath();
	}

    @Override
    public SkuListTask createAndUpdateSkuListTask(Context context) {
        // The task is built with the app's public key from PaymentSettings.
        SkuListTask skuListTask = new SkuListTask(context, PaymentSettings.getBase64PublicKey(context));
        // The update starts before the task is returned, so the caller gets a task that is already
        // loading the initial sku lists.
        skuListTask.updateAsync(PaymentSettings.getInitialSkuArrays());
        return skuListTask;
    }

    @Override
    public ConversationToastFactory createConversationToastFactory() {
        return new ConversationToastFactoryImpl();
    }

	//Foxイベント通知用
	@Override
	@NativeCallInterface(uiThread = true, uriPath = "/native/start_fox")
	public void startFox(String movement) {
		final MainActivity activity = (MainActivity)mActivity;
		// The activity may have no Fox client; in that case the event is dropped without an error.
		FoxClient client = activity.getFoxClient();

		if(client != null){
			client.notifyEvent(movement);
		}
	}

	//Noahイベント通知用
	@Override
	@NativeCallInterface(uiThread = true, uriPath = "/native/start_noah")
	public void startNoah(String bannerId) {
		final MainActivity activity = (MainActivity)mActivity;
		activity.noahShowOffer();
	}

	@Override
	@NativeCallInterface(sync = true, uriPath = "/native/noah_offer_enable")
	public String isEnableNoahOffer() {
	    // The result stays false when the activity is not an AdvertisementSdkActivity or has no
	    // Noah client.
	    boolean enable = false;
	    if (mActivity instanceof AdvertisementSdkActivity) {
            NoahClient client = ((AdvertisementSdkActivity)mActivity).getNoahClient();
            if (client != null) {
                enable = client.getOfferFlag();
            }
        }

	    // A sync native call returns its value as text, so the page receives "true" or "false".
	    return String.valueOf(enable);
	}
}
