package jp.dorravel.framework.maidengine.util.audio;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * BGM再生を行うプレイヤークラスです.
 *
 */
public class BgmPlayer extends SoundPlayer {
    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public BgmPlayer(Context context) {
        super(context);
    }

    /**
     * Looping is set before prepareAsync in play, so it applies to the player whose start runs
     * later in onPrepared.
     */
    @Override
    protected void setConfig(MediaPlayer mediaPlayer) {
        super.setConfig(mediaPlayer);
        mediaPlayer.setLooping(true);
    }
}
