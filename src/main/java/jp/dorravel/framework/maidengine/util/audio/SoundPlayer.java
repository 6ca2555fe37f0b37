/*
 * Plays one audio file or asset at a time through a single MediaPlayer that the class owns and
 * replaces on every play. Both play and getDurationTime first stop and release the current player,
 * then open a new one from an absolute file path or an asset path. play prepares asynchronously,
 * so sound starts only when onPrepared runs. The callbacks set mIsPrepared and mIsFinished, which
 * decide whether resume may start the player again. mVolume outlives each player and is reapplied
 * on every play; subclasses change creation through createPlayer and settings through setConfig.
 */
package jp.dorravel.framework.maidengine.util.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

/**
 * 音声の再生を行うクラスです。
 *
 */
public class SoundPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {
    /** コンテキスト */
    private Context mContext;
    /** ボリューム */
    private float mVolume;
    /** MediaPlayerオブジェクト */
    private MediaPlayer mMediaPlayer;
    /** 再生終了フラグ */
    private boolean mIsFinished;
    /** 準備完了フラグ */
    private boolean mIsPrepared;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public SoundPlayer(Context context) {
        // Kept for open, which reads non-absolute paths from this context's assets.
        mContext = context;
        // Full volume until setVolume is called; the value is reapplied to each new player created
        // by play.
        mVolume = 1.0f;
        mIsFinished = false;
    }

    /**
     * MediaPlayerの生成を行います.
     *
     * @return 生成されたMediaPlayer
     */
    protected MediaPlayer createPlayer() {
        // Subclasses can override this to supply the player that open fills with data.
        return new MediaPlayer();
    }

    /**
     * コンテントの再生を行います.
     *
     * @param audioPath 再生対象オーディオコンテントパス
     * @return 成功時はtrue, 失敗時はfalse.
     */
    public boolean play(String audioPath) {
        boolean result = true;
        AppLog.logd(AppLogChannel.MEDIA, "[sound_player] play %s", audioPath);

        // 再生準備
        stop();

        try {
            // MediaPlayerを取得
            mMediaPlayer = open(audioPath);
            // All three callbacks go to this object, and they are what update mIsPrepared and
            // mIsFinished for this player.
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            // その他、設定を行います
            setConfig(mMediaPlayer);

            // Cleared before preparing so that resume refuses to start the player until onPrepared
            // has run.
            mIsPrepared = false;
            // Returns at once; onPrepared starts playback later, after the setVolume call below
            // has already been applied.
            mMediaPlayer.prepareAsync();

            // ボリュームの設定
            setVolume(mVolume);

        } catch (IOException e) {
            e.printStackTrace();
            stop();
            // open releases its own player before throwing and nothing was assigned, so
            // mMediaPlayer stays null and isPlaying reports false.
            result = false;
        }

        return result;
    }

    /**
     * コンテントの再生時間を取得します.
     *
     * @param audioPath      再生対象オーディオコンテントパス
     * @param defaultMillSec 読み込みに失敗した場合に返すデフォルト値
     * @return 再生時間 (ミリ秒)
     */
    public long getDurationTime(String audioPath, long defaultMillSec) {
        // This shares mMediaPlayer with play, so asking for a duration stops and releases any
        // sound that is playing.
        long result;

        // 再生準備
        stop();

        try {
            // MediaPlayerを取得
            mMediaPlayer = open(audioPath);
            // Blocks until the data is ready. No listeners are attached to this player, so nothing
            // starts it.
            mMediaPlayer.prepare();
            result = mMediaPlayer.getDuration();

            // Releases the player right after reading the duration, leaving mMediaPlayer null.
            stop();

        } catch (IOException e) {
            e.printStackTrace();
            stop();
            result = defaultMillSec;
        }

        return result;
    }

    /**
     * パスに対応するボイスデータを開いて、MediaPlayerを生成します。
     *
     * @param path ファイルパス、またはAssets内のパス
     * @return 生成されたメディアプレイヤー
     * @throws IOException
     */
    protected MediaPlayer open(String path) throws IOException {
        // The check ignores case, so "se/click.ogg.ZIP" becomes "se/click.ogg" before it is
        // opened.
        if (path.toLowerCase().endsWith(".zip")) {
            // もし拡張子が.zipのファイルだったとしても無視する。
            path = path.substring(0, path.length() - 4);
            AppLog.logd(AppLogChannel.MEDIA, "[sound_player] !! zip extension removed : %s", path);
        }

        MediaPlayer mediaPlayer = createPlayer();
        try {
            // A leading slash means a file-system path; any other path is looked up in the assets.
            if (path.startsWith("/")) {
                File file = new File(path);
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        // setDataSource does not need the descriptor after it returns, so the
                        // stream is closed at once.
                        mediaPlayer.setDataSource(fis.getFD());
                    } finally {
                        fis.close();
                    }
                } else {
                    throw new IOException(String.format("file not exist: %s", file.getPath()));
                }

            } else {
                // openFd gives a descriptor on the package file; the start offset and length below
                // select just this entry.
                AssetFileDescriptor afd = mContext.getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                            afd.getLength());
                } finally {
                    afd.close();
                }
            }
        } catch (IOException e) {
            // Releases the half-built player so a failed open leaves no native player behind for
            // the caller.
            mediaPlayer.release();
            throw e;
        }

        return mediaPlayer;
    }

    /**
     * プレイヤの各種設定を行います.
     *
     * @param mp MediaPlayer
     */
    protected void setConfig(MediaPlayer mp) {
        // ストリームタイプの設定
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /**
     * コンテントの再生を停止します.
     *
     * @return 成功時はtrue, 失敗時はfalse.
     */
    public boolean stop() {
        boolean result;
        if (mMediaPlayer != null) {
            // MediaPlayer.stop is called only while playing; reset and release follow in every
            // case where a player exists.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * コンテントの再生の再開を行います。
     *
     * @return 成功時はtrue, 失敗時はfalse.
     */
    public boolean resume() {
        boolean result;
        // Resume is refused once playback has completed, so a finished one-shot sound does not
        // replay, and while preparing, as onPrepared starts it then.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying() && !mIsFinished && mIsPrepared) {
            mMediaPlayer.start();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 再生中のオーディオを一時停止します.
     *
     * @return 成功時はtrue, 失敗時はfalse.
     */
    public boolean pause() {
        boolean result;
        // Returns true whenever a player exists, whatever state that player is in.
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * 何かしらのデータが再生されているかを返します.
     *
     * @return コンテントを再生中の場合はtrue, それ以外の場合はfalse
     */
    public boolean isPlaying() {
        if (mMediaPlayer == null) {
            return false;
        }
        return mMediaPlayer.isPlaying();
    }

    /**
     * ボリュームを設定します。<br>
     *
     * @param volume 設定する相対ボリューム (0.0 ~ 1.0)
     */
    public void setVolume(float volume) {
        AppLog.logd(AppLogChannel.MEDIA, "[sound_player] setVolume %f", volume);

        // Out-of-range input is clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        float clampedVolume = volume;
        if (clampedVolume < 0.0f) {
            clampedVolume = 0.0f;
        }

        if (clampedVolume > 1.0f) {
            clampedVolume = 1.0f;
        }

        // Stored even when no player exists, so the next play uses it.
        mVolume = clampedVolume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(clampedVolume, clampedVolume);
        }
    }

    /**
     * ボリュームを取得します。
     *
     * @return 設定されているボリューム (0.0 ~ 1.0)
     */
    public float getVolume() {
        AppLog.logd(AppLogChannel.MEDIA, "[sound_player] getVolume %f", mVolume);
        return mVolume;
    }

    /**
     * 準備完了時に実行されます.
     *
     * @param mp MediaPlayer
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        AppLog.logd(AppLogChannel.MEDIA, "[sound_player] onPrepared");
        // mp is the player that finished preparing; the flags below describe it, because play
        // replaces mMediaPlayer before each prepare.
        if (mp != null) {
            try {
                // スタート
                mIsFinished = false;
                mIsPrepared = true;
                mp.start();
            } catch (Exception e) {
                AppLog.loge(AppLogChannel.MEDIA, "[sound_player] Exception raise when start SoundPlayer : %s", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * エラーが発生しました.
     *
     * @param mp    MediaPlayer
     * @param what  エラーの種類
     * @param extra メディアプレーヤー固有のエラーコード
     * @return エラーを処理済みとする場合はtrue, それ以外の場合はfalse.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // 1 : MEDIA_ERROR_UNKNOWN
        // 100 : MEDIA_ERROR_SERVER_DIED
        String whatString;
        // Turns the codes into readable labels for the log only; the labels do not change how the
        // error is handled.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                whatString = "unknown";
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                whatString = "server_died";
                break;
            default:
                whatString = "-";
                break;
        }

        // MediaPlayerのエラーコード
        // -2147483648(MediaPlayer.MEDIA_ERROR_SYSTEM), -1010(MediaPlayer.MEDIA_ERROR_UNSUPPORTED), -1007(MediaPlayer.MEDIA_ERROR_MALFORMED), -1004(MediaPlayer.MEDIA_ERROR_IO), -110(MediaPlayer.MEDIA_ERROR_TIMED_OUT)
        String extraString;
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                extraString = "unsupported";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                extraString = "malformed";
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                extraString = "io";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                extraString = "timed_out";
                break;
            default:
                extraString = "-";
                break;
        }

        // Because this method returns false, MediaPlayer then calls onCompletion, which sets
        // mIsFinished and makes resume refuse.
        AppLog.logd(AppLogChannel.MEDIA, "[sound_player] onError what:%s extra:%s", whatString, extraString);

        // false:予期しないエラーを通知する
        return false;
    }

    /**
     * 再生が完了
     *
     * @param mp MediaPlayer
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // 音再生の完了を記録
        mIsFinished = true;
        // While looping is on, as BgmPlayer sets it, MediaPlayer does not call this, so
        // mIsFinished stays false.
        AppLog.logd(AppLogChannel.MEDIA, "[sound_player] onComplete");
    }
}
