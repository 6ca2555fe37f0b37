/*
 * Keeps a map of SKU details that survives restarts. The constructor loads the map from an
 * encrypted JSON file in the app's files directory. Each run queries the helper for every SKU
 * collected so far, in pages of MAX_QUERY_SIZE, merges the results and saves the map on success.
 * getSkuInfoWithUpdate starts a background run for a SKU it does not hold, and startWithAsync
 * rebuilds the helper the previous run disposed.
 */
package jp.dorravel.lib.payment.v3.task;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.dorravel.lib.payment.common.IO;
import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseType;
import jp.dorravel.lib.payment.v3.Security;
import jp.dorravel.lib.payment.v3.SkuInfo;

public class SkuListTask extends PaymentTask {
	// 非同期で保存したskuリストを永続化するファイル名
	private static final String SAVE_FILE_NAME = ".sku_list_task.dat";
	// 最大取得可能のSKUサイズ
	public static final int MAX_QUERY_SIZE = 20;
	// タスク完了時に保持するSku情報
	private Map<String, SkuInfo> mSkuMap;
	// 今回のタスクに追加する取得対象のSkuリスト
	private Set<String> mQuerySkuSet;

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param base64PublicKey 証明書文字列
	 */
	public SkuListTask(Context context, String base64PublicKey) {
		super(context, base64PublicKey);

		// 各変数初期化処理
		init();
	}
	/**
	 * この変数の初期化処理を行う
	 */
	protected void init() {
		// 変数
		mSkuMap = new HashMap<String, SkuInfo>();
		// These are created after the super constructor, so prepare and initLog run before they
		// exist. Nothing in this class removes query SKUs, so every later run queries all SKUs
		// ever added.
		mQuerySkuSet = new HashSet<String>();

		// 完了時にリスナーをセットする
		// Installs its own finish listener; a caller who sets another replaces it, and the file is
		// still saved by finishOnSuccess.
		setOnPurchaseFinishedListener(new OnPurchaseFinishListener() {
			@Override
			public void onSuccess(PaymentTaskResult result) {
				// 成功時に永続化したファイルに保存
				PurchaseLog.logd("[sku_list_task] onSuccess");
				saveCachedSkuList(getCacheSaveFile());
			}
			@Override
			public void onCancel(PaymentTaskResult result) {
				// 処理なし
				PurchaseLog.logd("[sku_list_task] onCancel");
			}
			@Override
			public void onError(PaymentTaskResult result) {
				// 処理なし
				PurchaseLog.logd("[sku_list_task] onError");
			}
		});
		// 永続化されているファイル内容をロードする
		loadCachedSkuList(getCacheSaveFile());
	}
	/**
	 * Always queries as inapp. prepare rebuilds a helper that the last finish disposed, and start
	 * then runs on an AsyncTask worker thread, so this returns without waiting for the run.
	 */
	public PaymentTask startWithAsync(final String sku) {
		PurchaseLog.logd("[sku_list_task] startWithAsync: %s", sku);
		prepare();
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				start(PurchaseType.inapp, sku);
				return null;
			}
		};
		task.execute();
		return this;
	}

	@Override
	public PaymentTask start(PurchaseType type, String sku) {
		return super.start(type, sku);
	}

	@Override
	protected void onStartStepAction() {
		// 開始結果をログ出力する
		PurchaseLog.logd("[sku_list_task] onStartStepAction");

		// getQuerySkuList adds the start SKU when it is not null and returns the whole set, so a
		// run for one SKU also refreshes all earlier ones.
		List<String> skuListAll = getQuerySkuList(getSku());
		step1UpdateSkuInfo(skuListAll);
	}

	// SKU情報を20件ずつ分割して取得する
	protected void step1UpdateSkuInfo(final List<String> skuListAll) {
		final Inventory inventoryTotal = new Inventory();
		final IabListener.QueryInventoryFinishedListener listener = new IabListener.QueryInventoryFinishedListener() {
			private int count = 0;
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				// 完了毎にSKUリストに保持する
				inventoryTotal.addSkuInfoFromInventory(inventory);
				// 失敗時は処理終了
				if (result.isFailure()) {
					// Every page, even a failed one, is merged into inventoryTotal first, but a
					// failure ends the run with an error and none of it reaches the map.
					onStep1UpdateSkuInfo(result, inventoryTotal);
				} else {
					count ++;
					// 全て取得し切っていたらここで完了
					if (count * MAX_QUERY_SIZE >= skuListAll.size()) {
						// For 45 SKUs the pages run like this: 0–20, count 1 and 20 < 45; then
						// 20–40, count 2 and 40 < 45; then 40–45 with the end cut from 60, count 3
						// and 60 ≥ 45, so the run finishes here. An empty list still sends one
						// empty query and finishes after it, since 20 ≥ 0.
						onStep1UpdateSkuInfo(result, inventoryTotal);
					} else {
						// 次のステップへ
						// subListの範囲外参照を避けるため取得範囲の切り詰めを行う
						int startIndex = count * MAX_QUERY_SIZE;
						int endIndex = (count + 1) * MAX_QUERY_SIZE;
						// Passing this reuses the same listener and its counter; the start index
						// stays below the list size because the check above catches every case
						// where it would not.
						step1UpdateSkuInfo(getSafeSubList(skuListAll, startIndex, endIndex), this);
					}
				}
			}
		};
		// 初回のステップ実施
		List<String> subSkuList = getSafeSubList(skuListAll, 0, MAX_QUERY_SIZE);
		step1UpdateSkuInfo(subSkuList, listener);
	}

	private void step1UpdateSkuInfo(List<String> skuList, IabListener.QueryInventoryFinishedListener callback) {
		PurchaseLog.logd("[sku_list_task] step1UpdateSkuInfo");
		if (skuList == null || skuList.isEmpty()) {
			PurchaseLog.logd("[sku_list_task] request sku list is empty");
		} else {
			for (String sku : skuList) {
				PurchaseLog.logd("[sku_list_task] request sku : %s", sku);
			}
		}
		getIabHelper().queryInventoryAsync(true, skuList, callback);
	}

	/**
	 * 更新結果を受け取り次のコールバックを実施する。
	 * このタイミングでステップを終了するか
	 * 次のステップに移行するか判断する
	 *
	 * @param result 結果
	 * @param inventory inventory情報
	 */
	protected void onStep1UpdateSkuInfo(IabResult result, Inventory inventory) {
		PurchaseLog.logd("[sku_list_task] onStep1UpdateSkuInfo");
		if (result.isFailure()) {
			PurchaseLog.logd("[sku_list_task] request failure. %s", result.getMessage());
			finishOnError(PaymentTaskResult.create(result));
		} else {
			PurchaseLog.logd("[sku_list_task]");
			if (inventory != null) {
				List<SkuInfo> list = inventory.getAllSkuInfo();
				if (list != null) {
					for (SkuInfo info : list) {
						if (info != null) {
							// Entries are keyed by product id and overwrite any cached entry for
							// the same SKU; null entries are skipped.
							String sku = info.getProductId();
							// マップに追加する
							putSkuInfo(sku, info);
							PurchaseLog.logd("[sku_list_task] add map %s -> %s", sku, info.toJson());
						}
					}
				}
			}
			// 処理終了
			finishOnSuccess(PaymentTaskResult.success());
		}
	}

	/**
	 * 非同期処理として更新を行う
	 * SKUリストを更新する時は初期化時に設定されている
	 * PurchaseType/SKUは無視
	 *
	 * @param skues 追加するsku id
	 */
	public void updateAsync(String ...skues) {
		// 取得対象に追加する
		addQuerySkuList(skues);
		// 非同期処理として更新
		startWithAsync(null);
	}


	/**
	 * 指定ファイルにSkuリストを保存する
	 *
	 * @param saveFile 保存ファイル
	 */
	public void saveCachedSkuList(File saveFile) {
		// The whole map, cached and newly fetched, is turned into JSON and encrypted by Security
		// with the default IV parameter before IO.spit writes it.
		Map<String, SkuInfo> cachedMap = getAllCachedSkuInfo();
		// JsonとしてSkuListを作成する
		Gson gson = getGsonBuilder().create();
		String saveData = gson.toJson(cachedMap);
		// saveData暗号化
		String encryptedData = Security.getEncryptData(getContext(), Security.DEFAULT_ENCRYPT_IVPARAMTER, saveData);

		// ファイル書き込み
		IO.spit(saveFile, encryptedData);
	}

	/**
	 * Gsonを使用して指定ファイルから保存されているSKUリストをロード
	 * @param loadFile ロードファイル
	 */
	public void loadCachedSkuList(File loadFile) {
		// If the file does not exist the map is left as it is; otherwise the content is decrypted
		// with the same IV parameter used when saving and merged in.
		if (loadFile.exists()) {
			String sLastRunData = IO.slurp(loadFile);
			// 文字列を復号化する
			String decryptedData = Security.getDecryptData(getContext(), Security.DEFAULT_ENCRYPT_IVPARAMTER, sLastRunData);

			Gson gson = getGsonBuilder().create();
			// The TypeToken keeps the generic map type, so Gson builds SkuInfo values instead of
			// plain maps.
			Type type = new TypeToken<Map<String, SkuInfo>>() {}.getType();
			Map<String, SkuInfo> savedMap = gson.fromJson(decryptedData, type);

			// マップにセットする
			putSkuInfoMap(savedMap);
		}
	}

	/**
	 * SkuListを保存するファイルを取得する
	 *
	 * @return SkuListを保存するファイル
	 */
	protected File getCacheSaveFile() {
		return new File(getContext().getFilesDir(), SAVE_FILE_NAME);
	}

	/**
	 * Gsonビルダーを取得する
	 * <ul>
	 *     <li>json化する時の設定等を組む</li>
	 * </ul>
	 *
	 * @return Gsonビルダー
	 */
	protected GsonBuilder getGsonBuilder() {
		return new GsonBuilder();
	}

	/**
	 * ロード済み＋実行時のSKU情報マップにセットする
	 *
	 * @param key json内に使用するkey
	 * @param info json内に使用するSKU情報
	 * @return このクラス
	 */
	public SkuListTask putSkuInfo(String key, SkuInfo info) {
		mSkuMap.put(key, info);
		return this;
	}
	/**
	 * SKU情報マップをセットする。
	 * 既にセットされているsku-infoを上書きする
	 *
	 * @param map 情報マップ
	 * @return このクラス
	 */
	public SkuListTask putSkuInfoMap(Map<String, SkuInfo> map) {
		// A null map is ignored; keys already present are overwritten and keys absent from the
		// given map are kept.
		if (map != null && map.entrySet() != null) {
			for (Map.Entry<String, SkuInfo> entry : map.entrySet()) {
				mSkuMap.put(entry.getKey(), entry.getValue());
			}
		}
		return this;
	}

	/**
	 * SKU情報マップからSKU情報を取得する
	 * @param sku 取得するSKU情報
	 * @return SKU情報
	 */
	public SkuInfo getSkuInfo(String sku) {
		return mSkuMap.get(sku);
	}

	/**
	 * ロード済み＋実行時の全SKU情報取得する
	 *
	 * @return SKU情報マップ
	 */
	protected Map<String, SkuInfo> getAllCachedSkuInfo() {
		return mSkuMap;
	}

	/**
	 * 保持しているSKU情報を取得し、保持していない場合は非同期に更新する
	 *
	 * @param sku 更新対象のSKU
	 * @return SKU情報
	 */
	public SkuInfo getSkuInfoWithUpdate(String sku) {
		// On a miss this returns null at once and starts a background run; callers must ask again
		// after it finishes, and each further miss starts another run.
		SkuInfo info = getSkuInfo(sku);
		if (info == null) {
			updateAsync(sku);
		}
		return info;
	}

	public List<String> getQuerySkuList(String ...additionalSkues) {
		List<String> list = new ArrayList<String>();

		// 追加SKUがある場合は追加する
		if (additionalSkues != null && additionalSkues.length > 0) {
			for (String sku : additionalSkues) {
				if (sku != null) {
					mQuerySkuSet.add(sku);
				}
			}
		}

		// リストに取得する
		if (mQuerySkuSet != null) {
			for (String sku : mQuerySkuSet) {
				list.add(sku);
			}
		}
		return list;
	}

	protected SkuListTask addQuerySkuList(String ...skues) {
		if (skues != null && skues.length > 0) {
			for (String sku : skues) {
				mQuerySkuSet.add(sku);
			}
		}
		return this;
	}

	/**
	 * The file is saved before super, so it is written before the listener runs and the helper is
	 * disposed.
	 */
	@Override
	protected void finishOnSuccess(PaymentTaskResult result) {
		// 成功時に永続化したファイルに保存
		saveCachedSkuList(getCacheSaveFile());
		// 通常の処理
		super.finishOnSuccess(result);
	}

	@Override
	protected Inventory.InventoryFilter getInventoryFilter() {
		return null;
	}

	/**
	 * 指定範囲のリストを返す
	 * 終了インデックスは元リストのサイズに切り詰める
	 * 元リストが null の場合は null を返す
	 *
	 * @param oldList 元リスト
	 * @param startIndex 参照開始インデックス
	 * @param endIndex 取得終了インデックス
	 * @return リスト
	 */
	private <T> List<T> getSafeSubList(List<T> oldList, int startIndex, int endIndex) {
		// The end is cut to the list size, so a list of 45 with 40 and 60 gives items 40–45; the
		// start must not exceed the size, and a null list gives null.
		return oldList == null ? null :
				oldList.subList(startIndex, oldList.size() < endIndex ? oldList.size() : endIndex);
	}
}
