/*
 * Gives the app one shared audio front end. init builds a single instance holding three players:
 * one BgmPlayer for background music and two separate SePlayer objects, one for sound effects and
 * one for voice. Every static play, stop, pause, resume and volume method reaches the matching
 * player through sInstance. Call init with an Application or Activity context before any of those
 * methods; each one throws IllegalArgumentException while sInstance or its player is null, which
 * is the state before init and after free. Duration lookups work without init and build their own
 * SoundPlayer.
 */
package jp.dorravel.framework.maidengine.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;

import jp.dorravel.framework.maidengine.util.audio.BgmPlayer;
import jp.dorravel.framework.maidengine.util.audio.SePlayer;
import jp.dorravel.framework.maidengine.util.audio.SoundPlayer;
import jp.dorravel.framework.maidengine.util.log.AppLog;
import jp.dorravel.framework.maidengine.util.log.AppLogChannel;

public class AudioProcessor {
    /**
     * Fallback handed to getDurationTime by getAudioDurationTime for when the length cannot be
     * read; the value is passed through to SoundPlayer unchanged.
     */
    private static final long DEFAULT_AUDIO_DURATION = 1000L;

    private Handler mHandler;
    /**
     * Single shared instance, null before init and after free; every static player method checks
     * it before use.
     */
    private static AudioProcessor sInstance = null;

    /**
     * After prepare this always holds the application context: an Activity passed in is swapped
     * for its application context.
     */
    private Context mApplicationContext;

    private SePlayer mSePlayer;
    /**
     * A second SePlayer kept apart from mSePlayer, so voice has its own stop, pause, resume and
     * volume, independent of sound effects.
     */
    private SePlayer mVoicePlayer;
    private BgmPlayer mBgmPlayer;

    /**
     * Calling init again first releases the previous instance, so its players are stopped.
     */
    public static void init(Context applicationContext) {
        // Releasing first stops the old players before the reference is replaced; otherwise they
        // would keep playing with nothing left to reach them.
        free();
        sInstance = new AudioProcessor(applicationContext);
    }

    public static void free() {
        if(sInstance != null){
            // Stops all three players and clears their fields before the instance is dropped.
            sInstance.release();
            sInstance = null;
        }
    }

    public AudioProcessor(Context applicationContext) {
        prepare(applicationContext);
    }

    private void prepare(Context applicationContext) {
        // Only Application and Activity contexts are accepted; any other kind, such as a Service,
        // throws IllegalArgumentException before any player is created.
        if (applicationContext instanceof Application) {
            mApplicationContext = applicationContext;
        } else if (applicationContext instanceof Activity) {
            mApplicationContext = ((Activity) applicationContext).getApplicationContext();
        } else {
            throw new IllegalArgumentException("ImageProcessor should be initialized with application Context.");
        }
        // Players are built only after the context check passes, so a rejected context leaves no
        // players behind.
        mBgmPlayer = new BgmPlayer(mApplicationContext);
        mSePlayer = new SePlayer(mApplicationContext);
        mVoicePlayer = new SePlayer(mApplicationContext);
    }

    protected void release() {
        // Clears the context and stops each player that still exists; the null checks let release
        // run twice without error.
        mHandler = null;
        mApplicationContext = null;
        if (mSePlayer != null) {
            mSePlayer.stop();
            mSePlayer = null;
        }
        if (mVoicePlayer != null) {
            mVoicePlayer.stop();
            mVoicePlayer = null;
        }
        if (mBgmPlayer != null) {
            mBgmPlayer.stop();
            mBgmPlayer = null;
        }
    }

    /**
     * BGMの再生を行う
     *
     * @param srcPath
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean playBgm(String srcPath) {
        AppLog.logd(AppLogChannel.MEDIA, "[audio_processor] playBgm %s", srcPath);

        if (sInstance == null || sInstance.mBgmPlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        // Returns the player's own success flag; an uninitialized processor throws above rather
        // than returning false.
        return sInstance.mBgmPlayer.play(srcPath);
    }

    /**
     * SEの再生を行う
     *
     * @param srcPath
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean playSe(String srcPath) {
        AppLog.logd(AppLogChannel.MEDIA, "[audio_processor] playSe %s", srcPath);

        if (sInstance == null || sInstance.mSePlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mSePlayer.play(srcPath);
    }

    /**
     * ボイスの再生を行う
     *
     * @param srcPath
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean playVoice(String srcPath) {
        AppLog.logd(AppLogChannel.MEDIA, "[audio_processor] playVoice %s", srcPath);

        if (sInstance == null || sInstance.mVoicePlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mVoicePlayer.play(srcPath);
    }

    /**
     * 再生を停止する
     *
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean stop() {
        // Starts false and ORs in each result, so the call is true when at least one player
        // reports a stop. The compound |= still calls all three stop methods after a true.
        // Example: BGM true, SE false, voice false gives true.
        boolean result = false;
        result |= stopBgm();
        result |= stopSe();
        result |= stopVoice();
        return result;
    }

    /**
     * BGMの再生を停止する
     *
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean stopBgm() {
        if (sInstance == null || sInstance.mBgmPlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mBgmPlayer.stop();
    }

    /**
     * SEの再生を停止する
     *
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean stopSe() {
        if (sInstance == null || sInstance.mSePlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mSePlayer.stop();
    }

    /**
     * ボイスの再生を停止する
     *
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean stopVoice() {
        if (sInstance == null || sInstance.mVoicePlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mVoicePlayer.stop();
    }

    /**
     * 再生を一時停止する
     *
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean pause() {
        // Unlike stop, this starts true and ANDs each result, so one failing player makes the
        // whole call false. All three pause calls still run, because &= does not short-circuit.
        // Example: true, true, false gives false.
        boolean result = true;
        result &= pauseBgm();
        result &= pauseSe();
        result &= pauseVoice();
        return result;
    }

    /**
     * BGMの再生を一時停止する
     *
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean pauseBgm() {
        if (sInstance == null || sInstance.mBgmPlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mBgmPlayer.pause();
    }

    /**
     * SEの再生を一時停止する
     *
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean pauseSe() {
        if (sInstance == null || sInstance.mSePlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mSePlayer.pause();
    }

    /**
     * ボイスの再生を一時停止する
     *
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean pauseVoice() {
        if (sInstance == null || sInstance.mVoicePlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mVoicePlayer.pause();
    }

    /**
     * 再生を再開する
     *
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean resume() {
        // Same rule as pause: true only when every player resumes, and all three resume calls
        // always run.
        boolean result = true;
        result &= resumeBgm();
        result &= resumeSe();
        result &= resumeVoice();
        return result;
    }

    /**
     * BGMの再生を再開する
     *
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean resumeBgm() {
        if (sInstance == null || sInstance.mBgmPlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mBgmPlayer.resume();
    }

    /**
     * SEの再生を再開する
     *
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean resumeSe() {
        if (sInstance == null || sInstance.mSePlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mSePlayer.resume();
    }

    /**
     * ボイスの再生を再開する
     *
     * @return 成功するとtrue、失敗するとfalse
     */
    public static boolean resumeVoice() {
        if (sInstance == null || sInstance.mVoicePlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mVoicePlayer.resume();
    }

    /**
     * BGMの音量取得を行う
     */
    public static float getVolumeBgm() {
        if (sInstance == null || sInstance.mBgmPlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mBgmPlayer.getVolume();
    }

    /**
     * SEの音量取得を行う
     */
    public static float getVolumeSe() {
        if (sInstance == null || sInstance.mSePlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mSePlayer.getVolume();
    }

    /**
     * ボイスの音量取得を行う
     */
    public static float getVolumeVoice() {
        if (sInstance == null || sInstance.mVoicePlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        return sInstance.mVoicePlayer.getVolume();
    }

    /**
     * BGMの音量設定を行う
     */
    public static void setVolumeBgm(float volume) {
        if (sInstance == null || sInstance.mBgmPlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        // The value is passed straight to the player; any range limits are left to BgmPlayer.
        sInstance.mBgmPlayer.setVolume(volume);
    }

    /**
     * SEの音量設定を行う
     */
    public static void setVolumeSe(float volume) {
        if (sInstance == null || sInstance.mSePlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        sInstance.mSePlayer.setVolume(volume);
    }

    /**
     * ボイスの音量設定を行う
     */
    public static void setVolumeVoice(float volume) {
        if (sInstance == null || sInstance.mVoicePlayer == null) {
            throw new IllegalArgumentException("you should initialize audio processor");
        }

        sInstance.mVoicePlayer.setVolume(volume);
    }

    /**
     * 音声ファイルの再生時間を返す
     *
     * @param filePath - ファイルパス
     * @return 音声ファイルの再生時間
     */
    public static float getAudioDurationTime(String filePath) {
        // The long from getDurationTime widens to float here, with DEFAULT_AUDIO_DURATION as the
        // fallback, so 1000L comes back as 1000.0f.
        return getDurationTime(filePath, DEFAULT_AUDIO_DURATION);
    }

    /**
     * 音声ファイルの再生時間を返す
     *
     * @param audioPath   - path
     * @param defaultTime - 取得できなかった場合の既定値
     * @return 音声ファイルの再生時間
     */
    public static long getDurationTime(String audioPath, long defaultTime) {
        AppLog.logd(AppLogChannel.MEDIA, "[storage] getDurationTime : %s", audioPath);

        // Does not require init: with no instance the SoundPlayer gets a null context. A new
        // player is built for each lookup rather than reusing the playback players.
        Context context = sInstance != null ? sInstance.mApplicationContext : null;
        SoundPlayer player = new SoundPlayer(context);
        return player.getDurationTime(audioPath, defaultTime);
    }
}
