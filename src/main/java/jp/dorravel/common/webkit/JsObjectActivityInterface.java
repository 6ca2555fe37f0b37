/*
 * Callbacks through which JsObject asks the hosting Activity to change screens, schedule alarms,
 * show the option menu or start purchases; return paths and callback URLs arrive unchanged from
 * page script.
 */
package jp.dorravel.common.webkit;

import jp.dorravel.lib.payment.v3.PurchaseType;

/**
 * Activity に容認した処理をさせるためのInterface
 */
public interface JsObjectActivityInterface {
    public void startGameScene();
    public void startStory(String storyId, String returnPath);
    public void startVideo(String path, String returnPath);
    public void startAlarmService(String second, String message);
    public void startPurchase(PurchaseType add, String product_id, String callback_url);
    public void startPurchaseDummy(String urlBase, String path, String product_id, String callback_url);
    public void showOptionMenu();
}
