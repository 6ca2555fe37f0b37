package jp.dorravel.framework.maidengine.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.dorravel.common.client.AppResourceLoader;
import jp.dorravel.framework.maidengine.model.json.ProxyQrPreviewJson;
import jp.dorravel.framework.maidengine.util.Storage;
import jp.dorravel.novel.jks.AppHost;
import jp.dorravel.novel.jks.client.AppResourceLoaderRequestFactoryImpl;
import stubs.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceLoaderTest {

    private static final String SITE = AppHost.SITE;
    private static final String STATIC = SITE + "/static/1/";

    private Application mApp;
    private GameServer mServer;
    private ResourceLoader mLoader;

    /** Records what a loader reports. */
    private static class Recorder implements ResourceLoaderListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override
        public void onSuccess(String url) {
            events.add("success");
        }

        @Override
        public void onProgress(int count, int max) {
            events.add(count + "/" + max);
        }

        @Override
        public void onError(String url) {
            events.add("error " + url);
        }

        Callable<Boolean> has(final String event) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return events.contains(event);
                }
            };
        }
    }

    @Before
    public void setUp() {
        mApp = AppHost.prepare();
        mServer = AppHost.server();
        mLoader = ResourceLoader.create(mApp);
    }

    private static void waitFor(Callable<Boolean> condition) {
        assertTrue(AppHost.waitFor(condition));
    }

    @Test
    public void offsetStoryAndResourceSaveJsonDownloadListedFilesAndExpandZip() {
        Recorder recorder = new Recorder();
        assertTrue(mLoader.requestOffsetAndStoryAndResource(SITE + "/api/offset.json", "ep1", SITE + "/api/story/ep1.json",
                STATIC, SITE + "/api/resource_list/ep1.json", "stub-zip-password", recorder));
        mLoader.start();
        waitFor(recorder.has("success"));

        assertEquals(Arrays.asList("1/2", "2/2", "success"), recorder.events);
        assertEquals("{\"01\":{\"version\":1}}", Storage.slurpLocalCache(mApp, "json/offset.json"));
        assertTrue(Storage.hasLocalCache(mApp, "json/ep1.json"));
        assertTrue(Storage.slurpLocalCache(mApp, "json/ep1_resource.json").contains("\"next_scenario_id_list\":[\"ep2\"]"));
        assertEquals(69, Storage.loadLocalCache(mApp, "story/ep1/bg.png").length);
        assertEquals("Sample scenario text of story ep1.", Storage.slurpLocalCache(mApp, "story/ep1/text/hello.txt").trim());
        GameServer.Request file = mServer.getLastRequest("/static/1/story/ep1/text.zip");
        assertEquals("native", file.getHeader(YogaRequestBuilder.HEADER_X_YOGA_REQUEST_FROM));
        assertEquals("jp.dorravel.novel.jks", file.getHeader(YogaRequestBuilder.HEADER_X_YOGA_PACKAGE_NAME));

        // Cached files are not fetched again; a missing story answer stops the chain.
        mServer.reset();
        Recorder again = new Recorder();
        mLoader.requestStoryAndResource("ep1", SITE + "/api/story/ep1.json", STATIC, SITE + "/api/resource_list/ep1.json",
                "stub-zip-password", again);
        waitFor(again.has("success"));
        assertNull(mServer.getLastRequest("/static/1/story/ep1/bg.png"));
        Recorder missing = new Recorder();
        mLoader.requestStoryAndResource("ep9", SITE + "/api/story/ep9.json", STATIC, SITE + "/api/resource_list/ep9.json",
                "stub-zip-password", missing);
        waitFor(missing.has("error " + SITE + "/api/story/ep9.json"));
        assertNull(mServer.getLastRequest("/api/resource_list/ep9.json"));
    }

    @Test
    public void prettyPrintedOffsetIsTakenButAnOffsetOrStoryThatIsNoObjectIsAnError() {
        mServer.setOverride("/api/offset.json", "{\n  \"content\": {\"01\": {\"version\": 1}}\n}");
        Recorder pretty = new Recorder();
        mLoader.requestOffsetAndStoryAndResource(SITE + "/api/offset.json", "ep1", SITE + "/api/story/ep1.json",
                STATIC, SITE + "/api/resource_list/ep1.json", "stub-zip-password", pretty);
        mLoader.start();
        waitFor(pretty.has("success"));
        assertEquals("{\"01\":{\"version\":1}}", Storage.slurpLocalCache(mApp, "json/offset.json"));

        mServer.setOverride("/api/offset.json", "[]");
        Recorder offset = new Recorder();
        mLoader.requestOffsetAndStoryAndResource(SITE + "/api/offset.json", "ep1", SITE + "/api/story/ep1.json",
                STATIC, SITE + "/api/resource_list/ep1.json", "stub-zip-password", offset);
        waitFor(offset.has("error " + SITE + "/api/offset.json"));
        mServer.setOverride("/api/story/ep1.json", "[\"ep1\"]");
        Recorder story = new Recorder();
        mLoader.requestStoryAndResource("ep1", SITE + "/api/story/ep1.json", STATIC, SITE + "/api/resource_list/ep1.json",
                "stub-zip-password", story);
        waitFor(story.has("error " + SITE + "/api/story/ep1.json"));
    }

    @Test(expected = VolleyRequestBuildException.class)
    public void aRequestLackingAnAppHeaderIsNotBuilt() throws VolleyRequestBuildException {
        VolleyRequestBuilder builder = new YogaRequestBuilderFactory(mApp).create();
        builder.getHeaders().remove(YogaRequestBuilder.HEADER_X_YOGA_KPI_ID);
        builder.setUrlBase(SITE).createStringRequest(null, null);
    }

    @Test
    public void prefetchCopiesARequestWhosePathListIsNotSetYet() {
        Storage.saveLocalCache(mApp, "json/ep1_resource.json", "{\"content\":{\"next_scenario_id_list\":[\"ep2\"]}}".getBytes());
        AppResourceLoader loader = AppResourceLoader.create(mApp);
        loader.requestPrefetchResourceFromJsonFile(new AppResourceLoaderRequestFactoryImpl().createForAdventure(mApp, "ep1"), "ep1");
        loader.start();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Storage.hasLocalCache(mApp, "story/ep2/bg.png");
            }
        });
    }

    @Test
    public void mainStoryListAndQrPreviewAreSavedUnderJson() {
        final List<Object> answers = Collections.synchronizedList(new ArrayList<Object>());
        Response.ErrorListener onError = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                answers.add(error);
            }
        };
        mLoader.requestMainStoryListJson(SITE + "/api/main_story_list.json", new Response.Listener<String>() {
            @Override
            public void onResponse(String json) {
                answers.add(json);
            }
        }, onError);
        mLoader.requestQrPreviewJson(SITE + "/api/qr_preview.json", new Response.Listener<ProxyQrPreviewJson>() {
            @Override
            public void onResponse(ProxyQrPreviewJson json) {
                answers.add(json);
            }
        }, onError);
        mLoader.start();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.size() == 2;
            }
        });

        for (Object answer : answers) {
            assertFalse(String.valueOf(answer), answer instanceof VolleyError);
        }
        assertTrue(Storage.slurpLocalCache(mApp, "json/main_story_list.json").contains("\"scenario_id\":\"ep1\""));
        assertTrue(Storage.slurpLocalCache(mApp, "json/qr_preview.json").contains(SITE + "/api/resource_list/ep1.json"));
    }

    @Test
    public void sequenceDownloadsInOrderAndStopsAtAFailureParallelReportsOneError() {
        Map<String, String> files = new LinkedHashMap<String, String>();
        files.put(STATIC + "story/ep1/bg.png", "seq/bg.png");
        files.put(STATIC + "story/ep2/bg.png", "seq/bg2.png");
        Recorder sequence = new Recorder();
        mLoader.requestSequence(files, sequence);
        mLoader.start();
        waitFor(sequence.has("success"));
        assertEquals(Arrays.asList("1/2", "2/2", "success"), sequence.events);
        assertTrue(Storage.hasLocalCache(mApp, "seq/bg2.png"));

        mServer.reset();
        Map<String, String> broken = new LinkedHashMap<String, String>();
        broken.put(STATIC + "story/none-1.png", "bad/1.png");
        broken.put(STATIC + "story/none-2.png", "bad/2.png");
        Recorder stopped = new Recorder();
        mLoader.requestSequence(broken, stopped);
        waitFor(stopped.has("error " + STATIC + "story/none-1.png"));
        assertNull(mServer.getLastRequest("/static/1/story/none-2.png"));

        broken.put(STATIC + "story/ep1/bg.png", "bad/bg.png");
        final Recorder parallel = new Recorder();
        mLoader.requestParallel(broken, parallel);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return parallel.events.contains("1/3") && mServer.getLastRequest("/static/1/story/none-2.png") != null;
            }
        });
        AppHost.settle(200);
        int errors = 0;
        for (String event : parallel.events) {
            errors += event.startsWith("error") ? 1 : 0;
        }
        assertEquals(1, errors);
        assertFalse(parallel.events.contains("success"));
        assertTrue(Storage.hasLocalCache(mApp, "bad/bg.png"));
    }
}
