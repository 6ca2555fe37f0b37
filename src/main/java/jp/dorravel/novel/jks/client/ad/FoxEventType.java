/*
 * Names the ad SDK events the app reports, maps each to the integer LTV value sent for it, and
 * maps subscription SKUs to their purchase events.
 */
package jp.dorravel.novel.jks.client.ad;

/** 広告SDKのイベントタイプ */
public enum FoxEventType {

	tutorial_end,
	// チュートリアル終了
	end_first_day_scenario,
	// 初日シナリオ終了

	buy_gold,
	// 金券購入
	buy_silver,
	// 銀券購入
	buy_bronze,
	// 銅券購入
	;

	/* LTV成果として送信するイベント値 */
	public static int EVENT_VALUE_TUTORIAL_END = 3881;
	public static int EVENT_VALUE_FIRST_DAY_SCENARIO = 3882;
	public static int EVENT_VALUE_BUY_GOLD = 3883;
	public static int EVENT_VALUE_BUY_SILVER = 3884;
	public static int EVENT_VALUE_BUY_BRONZE = 3885;

	/**
	 * Each constant returns its own static field; the default branch returning 0 is reached only
	 * by a constant that has no case here.
	 */
	public int getEventValue() {
		switch (this) {
		case tutorial_end:
			return EVENT_VALUE_TUTORIAL_END;
		case end_first_day_scenario:
			return EVENT_VALUE_FIRST_DAY_SCENARIO;
		case buy_gold:
			return EVENT_VALUE_BUY_GOLD;
		case buy_silver:
			return EVENT_VALUE_BUY_SILVER;
		case buy_bronze:
			return EVENT_VALUE_BUY_BRONZE;
		default:
			return 0;
		}
	}

	public static FoxEventType getFoxEventTypeFromSubscriptionSku(String sku) {
		// Matches SKUs exactly; null or any other SKU returns null, since equals is called on the
		// literal.
		if ("jp.dorravel.novel.jks.item.subscription.bronze".equals(sku)) {
			return FoxEventType.buy_bronze;
		} else if ("jp.dorravel.novel.jks.item.subscription.silver".equals(sku)) {
			return FoxEventType.buy_silver;
		} else if ("jp.dorravel.novel.jks.item.subscription.gold".equals(sku)) {
			return FoxEventType.buy_gold;
		} else {
			return null;
		}
	}

}
