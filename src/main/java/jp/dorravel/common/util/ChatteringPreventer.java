/*
 * Lets an action run only when at least the wait time has passed since the last recorded time;
 * each allowed call records the current time. The constructor records the creation time, so calls
 * are refused until the first wait has elapsed.
 */
package jp.dorravel.common.util;

/**
 * チャタリング制御
 *
 */
public class ChatteringPreventer {
    private long mWaitTimeMillis;
    private long mPreviousTime;

    /**
     * 判定時間を指定して初期化します。
     * 判定は、現在時刻最終アクセスからの時間を指定したミリ秒単位の時間と比較して行います。
     * @param waitTimeMillis 判定に使用する時間
     */
    public ChatteringPreventer(long waitTimeMillis) {
        mWaitTimeMillis = waitTimeMillis;
        update(System.currentTimeMillis());
    }

    /**
     * 実行可能かどうかを調べます
     * @return true 連続実行でないので実行可能、false 連続実行とみなされるので実行を許可しない
     */
    public boolean canExecute() {
        long now = System.currentTimeMillis();
        // Example with a wait of 3000: created at 1000, a call at 3500 is refused and leaves the
        // mark at 1000, while a call at 4000 passes and moves the mark to 4000.
        boolean result = now - mPreviousTime >= mWaitTimeMillis;

        if(result){
            update(now);
        }

        return result;
    }

    /**
     * 実行可能かどうかを調べますが、時間の更新をしません。
     * @return true 連続実行でないので実行可能、false 連続実行とみなされるので実行を許可しない
     */
    public boolean canExecuteWithoutUpdate() {
        long now = System.currentTimeMillis();
        return now - mPreviousTime >= mWaitTimeMillis;
    }

    /**
     * 時間を更新します
     * @param current 更新対象の日時
     * @return このインスタンス
     */
    public ChatteringPreventer update(long current){
        mPreviousTime = current;
        return this;
    }
}
