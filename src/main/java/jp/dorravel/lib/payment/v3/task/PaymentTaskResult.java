/*
 * Extends the billing result type with server status codes and a task error code, so server
 * replies, setup failures and internal task problems all travel through the same listener
 * callbacks. Factory methods build results from a server status, an IabResult or an error message.
 * The overridden isSuccess and getResponseDesc also understand the server's 200 and its error
 * codes.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;

import jp.dorravel.lib.payment.R;
import jp.dorravel.lib.payment.common.SourceInfo;
import jp.dorravel.lib.payment.v3.IabResult;

/**
 * IabResultとの互換性を持たせるため継承にて実装
 */
public class PaymentTaskResult
		extends IabResult {

	// サーバのステータスコード
	// 成功
	public static final int HTTP_STATUS_200_OK = 200;
	public static final int HTTP_STATUS_400_BAD_REQUEST = 400;
	public static final int HTTP_STATUS_401_UNAUTHORIZED = 401;
	public static final int HTTP_STATUS_403_FORBIDDEN = 403;
	public static final int HTTP_STATUS_408_TIMEOUT = 408;
	public static final int HTTP_STATUS_500_SERVER_ERROR = 500;
	// 独自の不明エラー
	public static final int HTTP_STATUS_XXX_ERROR = 600;

	// タスク処理中のエラー
	public static final int PAYMENT_TASK_ERROR = 700;

	public PaymentTaskResult(int response, String message) {
		super(response, message);
	}

	public static PaymentTaskResult success() {
		return new PaymentTaskResult(0, "");
	}

	@Override
	public boolean isSuccess() {
		// A server 200 also counts as success, so serverResult(200) reports success just like a
		// result the base class already accepts.
		return super.isSuccess() || (getResponseCode() == HTTP_STATUS_200_OK);
	}

	/**
	 * 支払い完了結果のレスポンス内容を返却する
	 *
	 * @param context コンテキスト
	 * @return 支払い完了結果のレスポンス内容
	 */
	@Override
	public String getResponseDesc(Context context) {
		String message = null;
		// Server codes map to string resources; anything else, including the task error code 700,
		// falls through to the base class description.
		switch (getResponseCode()) {
			case HTTP_STATUS_200_OK: {
				message = context.getString(R.string.__lib_purchase_http_status_200);
			} break;
			case HTTP_STATUS_400_BAD_REQUEST: {
				message = context.getString(R.string.__lib_purchase_http_status_400);
			} break;
			case HTTP_STATUS_401_UNAUTHORIZED: {
				message = context.getString(R.string.__lib_purchase_http_status_401);
			} break;
			case HTTP_STATUS_403_FORBIDDEN: {
				message = context.getString(R.string.__lib_purchase_http_status_403);
			} break;
			case HTTP_STATUS_408_TIMEOUT: {
				message = context.getString(R.string.__lib_purchase_http_status_408);
			} break;
			case HTTP_STATUS_500_SERVER_ERROR: {
				message = context.getString(R.string.__lib_purchase_http_status_500);
			} break;
			case HTTP_STATUS_XXX_ERROR: {
				message = context.getString(R.string.__lib_purchase_http_status_xxx);
			} break;
            // google playからの通知コードの場合
			default: {
				message = super.getResponseDesc(context);
			} break;
		}
		return message;
	}

	// サーバーレスポンスからエラー生成を行う
	public static PaymentTaskResult serverResult(int statusCode) {
		// 生成
		PaymentTaskResult result = null;

		// Known codes keep their own value and get a fixed message.
		switch (statusCode) {
			case HTTP_STATUS_200_OK: {
				result = new PaymentTaskResult(statusCode, "200 OK");
			} break;
			case HTTP_STATUS_400_BAD_REQUEST: {
				result = new PaymentTaskResult(statusCode, "400 BAD REQUEST");
			} break;
			case HTTP_STATUS_401_UNAUTHORIZED: {
				result = new PaymentTaskResult(statusCode, "401 UNAUTHORIZED");
			} break;
			case HTTP_STATUS_403_FORBIDDEN: {
				result = new PaymentTaskResult(statusCode, "403 FORBIDDEN");
			} break;
			case HTTP_STATUS_408_TIMEOUT: {
				result = new PaymentTaskResult(statusCode, "408 TIMEOUT");
			} break;
			case HTTP_STATUS_500_SERVER_ERROR: {
				result = new PaymentTaskResult(statusCode, "500 SERVER ERROR");
			} break;

			default: {
				// Any unlisted code is folded into 600 and kept only in the message, zero-padded
				// to three digits: 302 gives code 600 with '302 UNKNOWN ERROR', and 5 gives '005
				// UNKNOWN ERROR'.
				result = new PaymentTaskResult(
						HTTP_STATUS_XXX_ERROR, String.format("%03d UNKNOWN ERROR", statusCode));
			}
		}
		return result;
	}

	// タスク処理中に発生した異常条件を追加情報とともに返却する
	public static PaymentTaskResult taskError(String message) {
		// The console-format text of a SourceInfo built with 1 is appended to the message, and the
		// code is always 700.
		String msg = String.format("%s %s", message,
				new SourceInfo(1).getConsoleLogFormat());

		return new PaymentTaskResult(PAYMENT_TASK_ERROR, msg);
	}

	// IabResultからの生成を行う
	public static PaymentTaskResult create(IabResult result) {
		// Only the code and message are copied, so a setup or query failure keeps its original
		// response code.
		return new PaymentTaskResult(result.getResponseCode(), result.getMessage());
	}

}
