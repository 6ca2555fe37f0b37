/*
 * Runs one in-app billing step as a reusable task. start records the purchase type and SKU, checks
 * that context, key, helper and finish listener are set, then asks the helper to set up; on
 * success it hands control to the subclass's onStartStepAction. Subclasses end a run through
 * finishOnSuccess, finishOnError or finishOnCancel, and each of these writes a step log, calls the
 * matching listener method and disposes the helper. While logging is enabled, step messages and
 * purchase states also go to two database logs. After a finish the helper is gone, so prepare must
 * run again before the next start.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.entity.PaymentStepLog;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.lib.payment.common.db.model.PaymentStepLogModel;
import jp.dorravel.lib.payment.v3.IabHelper;
import jp.dorravel.lib.payment.v3.IabHelperInterface;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;

public abstract class PaymentTask {
	// 購入に使用するリクエストコード
	public static final int REQUEST_CODE = 1;
	// 購入種別
	private PurchaseType mType;
	// プロダクトid
	private String mSku;
	// 通信・結果を返すコールバック
	private OnPurchaseFinishListener mOnPurchaseFinishListener;
	// IabHelper
	private IabHelperInterface mHelper;
	// インスタンス生成に必要なcontext
	private Context mContext;
	// インスタンス生成に必要な証明書文字列
	private String mBase64PublicKey;
	// ログ有効フラグ
	private boolean mEnableLog;

	// ペイロード文字列
	private String mDeveloperPayload;

	// 支払い状態ログテーブルのアクセサ
	private PaymentStateModel mPaymentStateModel;
	// ステップログテーブルのアクセサ
	private PaymentStepLogModel mPaymentStepLogModel;

	public interface OnPurchaseFinishListener {
		// 成功時にコールバックをコール
		void onSuccess(PaymentTaskResult result);
		// エラー時にコールバックをコール
		void onError(PaymentTaskResult result);
		// キャンセル時にコールバックをコール
		void onCancel(PaymentTaskResult result);
	}

	/**
	 *
	 * @param context コンテキスト
	 * @param base64PublicKey 証明書文字列
	 */
	public PaymentTask(Context context, String base64PublicKey) {
		// context, key配置
		this.mContext = context;
		// The context and key must be stored before prepare, because prepare builds the helper
		// from them. prepare and initLog are overridable and run here, before any subclass
		// constructor body or field initializer.
		this.mBase64PublicKey = base64PublicKey;
		// タスク生成時のlog有効フラグ
		this.mEnableLog = true;

		// タスク初期化処理
		prepare();

		// ログテーブルのaccessorクラスをインスタンス化する
		initLog();
	}

	/**
	 * タスク初期化処理を行う
	 * <ul>
	 *     <li>IabHelper を生成</li>
	 * </ul>
	 */
	protected void prepare() {
		// ヘルパーが未作成の場合は作成しておく
		if (this.mHelper == null) {
			// A helper is built only when none exists, so prepare on a live task keeps the current
			// one; after dispose it creates a fresh one.
			this.mHelper = createIabHelper();
		}
	}

	/**
	 * タスク完了処理を行う
	 * <ul>
	 *     <li>IabHelper の dispose 操作を実施</li>
	 *     <li>タスク完了後は再度タスクを流したい場合は prepare 操作が必要</li>
	 * </ul>
	 *
	 * @return チェーンする為に自身を返却する
	 */
	public PaymentTask dispose() {
		// A second dispose does nothing because of the null check. Nulling the field makes a later
		// start fail checkTaskParameter with 'helper is null' until prepare runs again.
		if (this.mHelper != null) {
			this.mHelper.dispose();
			this.mHelper = null;
		}
		return this;
	}

	/**
	 * ログテーブルのaccessorクラスをインスタンス化する
	 */
	protected void initLog() {
		// Both models come from overridable factories; logState and logStepMessage skip the
		// database when a model is null.
		this.mPaymentStateModel = createPaymentStateModel(getContext());
		this.mPaymentStepLogModel = createPaymentStepLogModel(getContext());
	}

	/**
	 * タスクのエントリポイントとなる関数
	 *
	 * @param type 購入種別
	 * @param sku 購入SKU
	 * @return チェーンする為に自身を返却する
	 */
	public PaymentTask start(PurchaseType type, String sku) {
		// 開始ログ
		logStepMessage("[start] " + type + " " + sku);

		// 購入種別・購入SKUを登録
		setType(type);
		// Type and SKU are stored before the parameter check, so they are set even when the run
		// ends at once with a task error.
		setSku(sku);

		// タスクに必要な値がそろっているかチェックする
		if (checkTaskParameter() == false) {
			// ログ出力
			PurchaseLog.logd("[purchase] task parameter verification failed");
			// エラーで完了処理
			finishOnError(PaymentTaskResult.taskError("task parameter verification failed"));
		} else {
			// 購入に必要な初期化処理を行う
			mHelper.startSetup(new IabListener.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					// 初期化処理の完了処理へ
					onPrepareFinished(result);
				}
			});
		}
		// The outcome arrives through the finish listener, not this return value. If the listener
		// itself was never set, the check fails and finishOnError finds no listener, so the caller
		// gets no callback at all.
		return this;
	}

	/**
	 * 購入に必要な初期化処理完了後に最初にコールされる処理
	 *
	 * @param result 初期化処理結果
	 */
	protected void onPrepareFinished(IabResult result) {
		// ログ出力
		logStepMessage("[purchase] onPrepareFinished");
		// A failed setup keeps the helper's response code and message through
		// PaymentTaskResult.create, and onStartStepAction is not reached.
		if (result.isSuccess()) {
			// ログ出力
			PurchaseLog.logd("[purchase] setup success");
			// 成功時は購入処理を行う
			onStartStepAction();
		} else {
			// ログ出力
			PurchaseLog.loge("[purchase] setup error");
			// エラーで完了処理
			finishOnError(PaymentTaskResult.create(result));
		}
	}

	/**
	 * 起動時に受け取ったパラメータのチェックを行う。
	 * 以下の必須値がそろっていない場合は false を返却
	 *
	 * <ul>
	 *     <li>context</li>
	 *     <li>証明書</li>
	 *     <li>IabHelper</li>
	 *     <li>OnPurchaseFinishListener</li>
	 * </ul>
	 *
	 * @return true:チェックOK
	 */
	protected boolean checkTaskParameter() {
		// 必須変数がそろっているか
		boolean result = false;
		// Checks run in this order and only the first absent value is logged; a task with neither
		// helper nor listener reports only 'helper is null'.
		if (getContext() == null) {
			PurchaseLog.logd("[purchase] context is null");
		} else if (getBase64PublicKey() == null) {
			PurchaseLog.logd("[purchase] base64 key is null");
		} else if (getIabHelper() == null) {
			PurchaseLog.logd("[purchase] helper is null");
		} else if (getOnPurchaseFinishListener() == null) {
			PurchaseLog.logd("[purchase] finish listener is null");
		} else {
			// いずれにもかからなかった場合はOKとする
			PurchaseLog.logd("[purchase] parameter check passed");
			result = true;
		}
		return result;
	}

	/**
	 * ヘルパーを生成する
	 *
	 * @return ヘルパー
	 */
	protected IabHelperInterface createIabHelper() {
		PurchaseLog.logd("[payment_task] create helper");
		return new IabHelper(getContext(), getBase64PublicKey());
	}

	public IabHelperInterface getIabHelper() {
		return mHelper;
	}

	// アクセサ
	protected Context getContext() {
		return mContext;
	}
	// アクセサ
	protected String getBase64PublicKey() {
		return mBase64PublicKey;
	}
	// アクセサ
	public PaymentTask setOnPurchaseFinishedListener(OnPurchaseFinishListener onPurchaseFinishListener) {
		this.mOnPurchaseFinishListener = onPurchaseFinishListener;
		return this;
	}
	// アクセサ
	protected OnPurchaseFinishListener getOnPurchaseFinishListener() {
		return mOnPurchaseFinishListener;
	}
	// アクセサ
	public String getSku() {
		return mSku;
	}
	// アクセサ
	protected void setSku(String sku) {
		this.mSku = sku;
	}
	// アクセサ
	public PurchaseType getType() {
		return mType;
	}
	// アクセサ
	protected void setType(PurchaseType type) {
		this.mType = type;
	}

	// 子クラスの各処理
	/**
	 * 開始時の操作を行う。
	 * 購入系の場合は購入処理
	 * Sku取得系の場合はSkuListの取得処理などを行う
	 */
	protected abstract void onStartStepAction();

	// アクセサ
	protected String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	// SKU決定時にペイロードも指定する場合に使用する
	protected PaymentTask setDeveloperPayload(String developerPayload) {
		mDeveloperPayload = developerPayload;
		return this;
	}

	// アクティビティの結果を受け取る際に使用するリクエストコード
	protected int getRequestCode() {
		// Stays 1 unless a subclass overrides this method; REQUEST_CODE is public so other code
		// can match activity results against the same value.
		return REQUEST_CODE;
	}

	// DBアクセスするaccessorを生成する
	protected PaymentStateModel createPaymentStateModel(Context context) {
		return new PaymentStateModel(context);
	}
	// DBアクセスするaccessorを生成する
	protected PaymentStepLogModel createPaymentStepLogModel(Context context) {
		return new PaymentStepLogModel(context);
	}
	// アクセサ
	protected PaymentStateModel getPaymentStateModel() {
		return mPaymentStateModel;
	}
	// アクセサ
	protected PaymentStepLogModel getPaymentStepLogModel() {
		return mPaymentStepLogModel;
	}

	// DBの支払い状態ログを更新する
	public void logState(PurchaseData info) {
		// Nothing is written when logging is off, info is null or no state model exists; otherwise
		// a record built from info is inserted or updated.
		if (isEnableLog()) {
			if (info != null) {
				PurchaseLog.logd("[payment_task] logState : %s", info.toString());
				PaymentStateModel model = getPaymentStateModel();
				// モデルが設定されている場合はDBに書き込む
				if (model != null) {
					PaymentState state = PaymentState.create(info);
					model.insertOrUpdate(state);
				}
			}
		}
	}

	// DBの支払い状態ログを更新する
	public void logState(PurchaseData info, int status) {
		// Like the one-argument form, but the record also carries the given status and info is
		// logged as JSON.
		if (isEnableLog()) {
			if (info != null) {
				PurchaseLog.logd("[payment_task] logState : %d %s", status, info.toJson());
				PaymentStateModel model = getPaymentStateModel();
				// モデルが設定されている場合はDBに書き込む
				if (model != null) {
					PaymentState state = PaymentState.create(info, status);
					model.insertOrUpdate(state);
				}
			}
		}
	}

	// DBのステップログを更新する
	public void logStepMessage(String msg, Object... args) {
		if (isEnableLog()) {
			PurchaseLog.logd(msg, args);
			String formatMessage = null;
			// String.format runs only when arguments are given, so a message such as '[start]
			// inapp a%b' with no arguments is stored as is instead of being parsed as a format
			// string.
			if (args != null && args.length > 0) {
				formatMessage = String.format(msg, args);
			} else {
				formatMessage = msg;
			}
			PurchaseLog.logd(formatMessage);
			PaymentStepLogModel model = getPaymentStepLogModel();
			if (model != null) {
				PaymentStepLog stepLog = PaymentStepLog.create(formatMessage, 1);
				model.insert(stepLog);
			}
		}
	}

	public boolean isEnableLog() {
		return mEnableLog;
	}

	/**
	 * Read on every log call, so switching it off mid-run stops only the database writes that come
	 * after.
	 */
	public void setEnableLog(boolean enableLog) {
		this.mEnableLog = enableLog;
	}

	// エラー時の処理
	protected void finishOnError(PaymentTaskResult result) {
		// ログ出力
		logStepMessage("[error] " + result);
		// エラーでコールバックをコール
		OnPurchaseFinishListener listener = getOnPurchaseFinishListener();
		// The listener runs before dispose and so still sees a live helper; every finish path ends
		// by disposing it, and a null listener just means no callback.
		if (listener != null) {
			listener.onError(result);
		}
		// タスク完了処理を行う
		dispose();
	}

	// 成功時の処理
	protected void finishOnSuccess(PaymentTaskResult result) {
		// ログ出力
		logStepMessage("[success] " + result);
		// 成功でコールバックをコール
		OnPurchaseFinishListener listener = getOnPurchaseFinishListener();
		if (listener != null) {
			listener.onSuccess(result);
		}
		// タスク完了処理を行う
		dispose();
	}
	// キャンセル時の処理
	protected void finishOnCancel(PaymentTaskResult result) {
		// ログ出力
		logStepMessage("[cancel] " + result);
		// キャンセルでコールバックをコール
		OnPurchaseFinishListener listener = getOnPurchaseFinishListener();
		if (listener != null) {
			listener.onCancel(result);
		}
		// タスク完了処理を行う
		dispose();
	}

	/**
	 * インベントリのフィルタを返却する
	 *
	 * @return インベントリのフィルタ
	 */
	protected abstract Inventory.InventoryFilter getInventoryFilter();
}
