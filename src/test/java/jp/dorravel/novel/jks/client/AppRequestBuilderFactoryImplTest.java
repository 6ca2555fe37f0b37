/*
 * Checks how the invite id from the my-page response reaches later requests. A fresh request
 * builder leaves the offset URL bare. After requestSaveInviteId has fetched "/my/" from the
 * GameServer and saved the id, builders made afterwards append it as the __u query parameter. A
 * second test overrides "/my/" with an empty object and expects the loader's failure callback,
 * with nothing saved.
 */
package jp.dorravel.novel.jks.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.VolleyError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import jp.dorravel.common.client.AppResourceLoader;
import jp.dorravel.common.client.AppResourceLoaderRequest;
import jp.dorravel.common.model.json.MyPageJson;
import jp.dorravel.novel.jks.AppHost;
import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AppRequestBuilderFactoryImplTest {

    /**
     * Read from the app config; the first test compares whole request URLs against this base.
     */
    private static final String OFFSET = AppHost.CONFIG.getProperty("offset.json.url");

    @Test
    public void inviteIdFromMyPageIsCarriedAsUOnceSaved() throws Exception {
        final Application app = AppHost.prepare();
        GameServer server = AppHost.server();
        // Before an invite id is saved, requests carry no __u.
        assertEquals(OFFSET, new AppRequestBuilderFactoryImpl(app).create().setUrlBase(OFFSET)
                .createStringRequest(null, null).getUrl());

        AppResourceLoaderRequest request = new AppResourceLoaderRequestFactoryImpl().createForMyPage(app);
        AppResourceLoader.create(app).requestSaveInviteId(request);
        // The save goes through the request queue asynchronously, so the test polls until the
        // server's invite id is stored.
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "stub-invite-0001".equals(MyPageJson.getSavedInviteId(app));
            }
        }));
        // The my-page request itself carries no query, since no id was saved when it went out.
        assertNull(server.getLastRequest("/my/").query);

        // A new builder is made after the save, so it picks up the stored id.
        assertEquals(OFFSET + "?__u=stub-invite-0001", new AppRequestBuilderFactoryImpl(app).create().setUrlBase(OFFSET)
                .createStringRequest(null, null).getUrl());
    }

    @Test
    public void myPageWithoutContentFailsTheRequest() {
        final Application app = AppHost.prepare();
        AppHost.server().setOverride("/my/", "{}");
        // A one-element array lets the anonymous subclass record the error from its callback.
        final VolleyError[] failed = new VolleyError[1];
        new AppResourceLoader(app) {
            @Override
            protected void onRequestFailed(VolleyError error) {
                failed[0] = error;
            }
        }.requestSaveInviteId(new AppResourceLoaderRequestFactoryImpl().createForMyPage(app));
        assertTrue(AppHost.waitFor(() -> failed[0] != null));
        // A failed my-page request leaves no invite id stored.
        assertNull(MyPageJson.getSavedInviteId(app));
    }
}
