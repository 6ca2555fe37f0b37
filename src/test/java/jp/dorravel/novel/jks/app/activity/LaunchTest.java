/*
 * Launches MainActivity with a plain ACTION_MAIN intent and checks its first-run behaviour. The
 * notice scene starts at once, with the web view hidden and no action bar. While the test pumps
 * the looper, the app fetches /my/ and the root page from the stub server and saves the invite id
 * from the reply. Shortly after, exactly one notification is posted.
 */
package jp.dorravel.novel.jks.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import jp.dorravel.common.model.json.MyPageJson;
import jp.dorravel.novel.jks.AppHost;
import jp.dorravel.novel.jks.R;
import jp.dorravel.novel.jks.app.MaidApplication;
import stubs.jni.ShadowSceneConnector;
import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private GameServer mServer;

    @Before
    public void setUp() {
        AppHost.prepare();
        mServer = AppHost.server();
    }

    @Test
    public void launchShowsNoticeSavesInviteIdAndPreloadsHidden() {
        final MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_MAIN)).get();

        assertTrue(activity.getApplication() instanceof MaidApplication);
        // The scene stub records the last scene started and its parameter. The notice scene is
        // started with an empty JSON object.
        assertEquals("notice", ShadowSceneConnector.lastScene());
        assertEquals("{}", ShadowSceneConnector.lastParameter());
        View jsView = activity.findViewById(R.id.jsview);
        // Hidden as GONE, which takes up no layout space, not merely INVISIBLE.
        assertEquals(View.GONE, jsView.getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());

        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // All three must hold together: the /my/ fetch is logged, a request to / is
                // recorded, and the invite id from the stub's answer is saved.
                return mServer.getRequests().contains("GET /my/") && mServer.getLastRequest("/") != null
                        && "stub-invite-0001".equals(MyPageJson.getSavedInviteId(activity));
            }
        }));
        // The first-launch preload page loads but stays hidden.
        assertNotNull(mServer.getLastRequest("/"));
        assertEquals(View.GONE, jsView.getVisibility());

        // Runs the looper 400 ms more before the notifications are counted.
        AppHost.settle(400);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
