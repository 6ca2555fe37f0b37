/*
 * Lists the bridge operations that page script can reach. JsObject implements all of them except
 * startNoah, startFox and isEnableNoahOffer, so a concrete subclass must supply those three. In
 * JsObject each method here that returns a String is tagged sync, and none of the void ones are.
 */
package jp.dorravel.common.webkit;

public interface JsObjectInterface {
    /**
     * JsObject already calls init from its constructor, so another call rebuilds its state.
     */
    public void init();
    public void clearCache();
    public void clearResource();
    public void exit();
    public String get(String key);
    public String getApiVersion();

    public String getAppInfo();
    public String getAuthInfo();
    public String getBuildInfo();
    public String getEncryptAuthInfo();
    /**
     * JsObject returns null for a product id its SKU task does not know.
     */
    public String getPrice(String product_id);

    public String getPurchaseData();
    public String getUUID();
    public void goPlatformStore();
    public void goTop();
    public void localNotification(String second, String message);

    public void playBgm(String bgm);
    public void playSe(String sound);
    public void playVoice(String sound);

    public void playMovie(String videoName, String returnPath);

    /**
     * In JsObject, purchase, purchaseDummy, subscribe and subscribeDummy share one time guard, so
     * rapid calls across all four are dropped.
     */
    public void purchase(String product_id, String callback_url);

    public void purchaseDummy(String product_id, String callback_url);

    public void reload(String unHashFragmentedPath);

    public void set(String key, String value);

    public void shareTwitter(String message);
    public void shareLine(String message);

    public void showOptionMenu();

    public void speak(String message, String voice);

    public void startStory(String storyId, String returnPath);

    public void stopBgm();


    public void subscribe(String product_id, String callback_url);
    public void subscribeDummy(String product_id, String callback_url);
    public void toast(String message);

    public String getPushToken();

    public void launchExternalBrowser(String url);
    public void launchApp( String app_url, String store_url );

    // Additional Plugin
    public void startNoah(String s);
    /**
     * Implemented by the concrete subclass, as JsObject does not define it.
     */
    public void startFox(String s);
    /**
     * Returns a String rather than a boolean, like the other query methods here.
     */
    public String isEnableNoahOffer();
}
