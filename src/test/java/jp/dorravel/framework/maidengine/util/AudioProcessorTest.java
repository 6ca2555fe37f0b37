package jp.dorravel.framework.maidengine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** BGM, SE and voice through AudioProcessor with the app's placeholder sounds (each 2.5 s here). */
@RunWith(RobolectricTestRunner.class)
public class AudioProcessorTest {

    private static final String BGM = "Application/sound/bgm/splash/15_01.ogg";
    private static final String SE = "Application/sound/se/se-system-button.ogg";
    private static final String VOICE = "Application/sound/voice/18010101132.ogg";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        AudioProcessor.init(mApp);
    }

    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void bgmLoopsSeAndVoicePlayOnceAllPauseResumeStopWithClampedVolumes() {
        AudioProcessor.setVolumeSe(-0.5f);
        assertTrue(AudioProcessor.playBgm(BGM));
        assertTrue(AudioProcessor.playSe(SE));
        assertTrue(AudioProcessor.playVoice(VOICE));
        MediaPlayer bgm = mPlayers.get(0), se = mPlayers.get(1), voice = mPlayers.get(2);
        AudioProcessor.setVolumeBgm(1.5f);
        AudioProcessor.setVolumeVoice(0.3f);
        assertEquals(1f, AudioProcessor.getVolumeBgm(), 0f);
        assertEquals(0f, AudioProcessor.getVolumeSe(), 0f);
        assertEquals(0.3f, AudioProcessor.getVolumeVoice(), 0f);
        assertEquals(1f, shadowOf(bgm).getLeftVolume(), 0f);
        assertEquals(0f, shadowOf(se).getLeftVolume(), 0f);
        assertEquals(0.3f, shadowOf(voice).getRightVolume(), 0f);

        play(1000);
        assertTrue(bgm.isPlaying() && se.isPlaying() && voice.isPlaying());
        assertTrue(AudioProcessor.pause());
        assertFalse(bgm.isPlaying() || se.isPlaying() || voice.isPlaying());
        assertTrue(AudioProcessor.resume());
        assertTrue(bgm.isPlaying() && se.isPlaying() && voice.isPlaying());

        // Past the end the BGM goes round again; SE and voice have ended and do not resume.
        play(3000);
        assertTrue(bgm.isPlaying());
        assertFalse(se.isPlaying() || voice.isPlaying());
        assertFalse(AudioProcessor.resumeSe());
        assertFalse(AudioProcessor.resumeVoice());

        assertTrue(AudioProcessor.stop());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(bgm).getState());
        assertFalse(AudioProcessor.stop());
        assertFalse(AudioProcessor.pause());
        assertFalse(AudioProcessor.playSe("Application/sound/se/none.ogg"));
    }

    @Test
    public void durationsOfAssetsAndFilesDefaultTo1000Ms() throws Exception {
        assertEquals(2500f, AudioProcessor.getAudioDurationTime(VOICE), 0f);
        assertEquals(2500f, AudioProcessor.getAudioDurationTime(SE + ".ZIP"), 0f);
        File file = new File(mApp.getCacheDir(), "voice.ogg");
        Storage.copyAsset2File(mApp, VOICE, file);
        assertEquals(2500f, AudioProcessor.getAudioDurationTime(file.getPath()), 0f);

        assertEquals(1000f, AudioProcessor.getAudioDurationTime("Application/sound/voice/none.ogg"), 0f);
        assertEquals(1000f, AudioProcessor.getAudioDurationTime(mApp.getCacheDir() + "/none.ogg"), 0f);
    }
}
