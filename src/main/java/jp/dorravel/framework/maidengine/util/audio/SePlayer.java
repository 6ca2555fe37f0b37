/*
 * Plays one-shot sound effects: loading and playback come from SoundPlayer, but setConfig, which
 * play calls before preparing, turns looping off so each sound plays once and then completes.
 */
package jp.dorravel.framework.maidengine.util.audio;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * 効果音再生を行うプレイヤークラスです.
 *
 */
public class SePlayer extends SoundPlayer {
    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public SePlayer(Context context) {
        super(context);
    }

    @Override
    protected void setConfig(MediaPlayer mediaPlayer) {
        super.setConfig(mediaPlayer);
        mediaPlayer.setLooping(false);
    }
}
