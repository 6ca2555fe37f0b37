package jp.dorravel.lib.payment.v3;

/**
 * 商品種別
 * 定数名がそのままストアのアイテム種別文字列になる
 */
public enum PurchaseType {
    inapp, // 消費型・非消費型のアプリ内商品
    subs // 定期購読
}
