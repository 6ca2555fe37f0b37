/*
 * Drives AssetVideoPlayerActivity through its three endings: the movie running to its end, the
 * skip button, and a file name with no asset behind it. The create listener registered in setUp
 * collects each MediaPlayer the activity makes. surfaceCreated feeds the fake surface holder's
 * callbacks and checks that one player was made and is playing, and idleFor then moves the main
 * looper's clock to reach completion. Every ending is checked the same way: the activity is
 * finishing, its result code is the video request code, and the callback path is in the result
 * extras.
 */
package jp.dorravel.novel.jks.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.dorravel.common.app.activity.AssetVideoPlayerActivityBase;
import jp.dorravel.novel.jks.AppHost;
import jp.dorravel.novel.jks.R;

/** AssetVideoPlayerActivity plays a movie asset (1 s here) and finishes with the callback path. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Filled by the create listener; surfaceCreated removes the first entry and expects nothing
     * left, so each surface hand-off must make exactly one player.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        AppHost.prepare();
        // Registered before any activity starts, so no player the activity creates is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
    }

    private static Activity start(String fileName) {
        // setup() runs the activity through create, start and resume before it is returned, so the
        // missing-asset case can already be finishing here.
        return Robolectric.buildActivity(AssetVideoPlayerActivity.class, AssetVideoPlayerActivity.getIntentForAssetVideoPlayerActivity(
                AssetVideoPlayerActivity.class, MainActivity.REQUEST_CODE_PLAY_VIDEO, RuntimeEnvironment.getApplication(),
                fileName, "/story/end/", "1")).setup().get();
    }

    /** The window gives the SurfaceView its surface: the movie plays on it. */
    private void surfaceCreated(Activity activity) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs work already due on the main looper without moving the clock, so the player started
        // from the callbacks has begun playing.
        idleFor(0);
        assertTrue(mPlayers.remove(0).isPlaying());
        assertTrue(mPlayers.isEmpty());
    }

    private static void idleFor(long millis) {
        // Delayed work on the paused main looper runs only when its clock moves forward;
        // idleFor(0) runs just what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void assertFinishedWithCallback(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.REQUEST_CODE_PLAY_VIDEO, shadowOf(activity).getResultCode());
        assertEquals("/story/end/", shadowOf(activity).getResultIntent().getStringExtra(AssetVideoPlayerActivityBase.KEY_CALLBACK_URL));
    }

    @Test
    public void completionTheSkipButtonOrAMissingAssetFinishWithTheCallback() {
        Activity activity = start("Application/video/sample.mp4");
        surfaceCreated(activity);
        // The movie lasts 1 s: at 500 ms it is still playing, and another 600 ms takes it to 1100
        // ms, past its end, so completion finishes the activity.
        idleFor(500);
        assertFalse(activity.isFinishing());
        idleFor(600);
        assertFinishedWithCallback(activity);

        activity = start("Application/video/sample.mp4");
        surfaceCreated(activity);
        View skip = activity.findViewById(R.id.video_btn_skip);
        // The button hides at once, but the finish is posted, so it shows only after the looper
        // idles.
        skip.performClick();
        assertEquals(View.INVISIBLE, skip.getVisibility());
        idleFor(0);
        assertFinishedWithCallback(activity);

        // With no such asset the activity finishes during setup, before any surface or player
        // exists.
        assertFinishedWithCallback(start("Application/video/none.mp4"));
    }
}
