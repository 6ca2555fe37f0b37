package jp.dorravel.framework.maidengine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.dorravel.novel.jks.AppHost;
import net.lingala.zip4j.core.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private static final String PACK = "Application/story/ep2.zip";
    private static final String PASSWORD = "stub-zip-password";

    private Application mApp;
    private final List<Boolean> mResults = Collections.synchronizedList(new ArrayList<Boolean>());
    private final Storage.CallbackWithResult mCallback = new Storage.CallbackWithResult() {
        @Override
        public void onFinish(boolean isSuccess) {
            mResults.add(isSuccess);
        }
    };

    @Before
    public void setUp() {
        mApp = AppHost.prepare();
    }

    private void waitForResults(final int count) {
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mResults.size() >= count;
            }
        }));
    }

    @Test
    public void staticVersionUpClearsStoredResourcesButKeepsJson() {
        Storage.saveLocalCache(mApp, "story/ep1/bg.png", new byte[]{1});
        Storage.saveLocalCache(mApp, "json/ep1.json", "{}".getBytes());
        Storage.updateCacheWithClean(mApp, 1);
        assertEquals(1, Storage.getStaticCacheVersion(mApp));
        assertFalse(Storage.hasLocalCache(mApp, "story/ep1/bg.png"));
        assertTrue(Storage.hasLocalCache(mApp, "json/ep1.json"));

        Storage.saveLocalCache(mApp, "story/ep1/bg.png", new byte[]{1});
        Storage.updateCacheWithClean(mApp, 1);
        Storage.updateCacheWithClean(mApp, 0);
        assertTrue(Storage.hasLocalCache(mApp, "story/ep1/bg.png"));
        assertEquals(1, Storage.getStaticCacheVersion(mApp));
    }

    @Test
    public void preInstallPackIsExpandedUnlessOlderThanTheStoredVersion() {
        // No stored version yet: the pack's version is taken and the pack expanded into the cache.
        Storage.expandPreInstallResourceZipPack(mApp, PACK, PASSWORD, 1, mCallback);
        waitForResults(1);
        assertEquals(Arrays.asList(true), mResults);
        assertEquals(69, Storage.loadLocalCache(mApp, "story/ep2/bg.png").length);
        assertEquals(1, Storage.getStaticCacheVersion(mApp));

        new File(mApp.getCacheDir(), "story/ep2/bg.png").delete();
        Storage.setStaticCacheVersion(mApp, 2);
        Storage.expandPreInstallResourceZipPack(mApp, PACK, PASSWORD, 1, mCallback);
        waitForResults(2);
        assertEquals(Arrays.asList(true, false), mResults);
        assertFalse(Storage.hasLocalCache(mApp, "story/ep2/bg.png"));
    }

    @Test
    public void aWrongPasswordFailsTheExpansionAndAMissingFileReadsAsNull() throws IOException {
        Storage.expandPreInstallResourceZipPack(mApp, PACK, "wrong-password", 1, mCallback);
        waitForResults(1);
        Storage.copyAsset2File(mApp, PACK, new File(mApp.getCacheDir(), "pack/ep2.zip"));
        Storage.unzipCacheFileParallel(mApp, Arrays.asList("pack/ep2.zip"), "wrong-password", mCallback);
        waitForResults(2);
        assertEquals(Arrays.asList(false, false), mResults);

        assertNull(Storage.slurpLocalCache(mApp, "pack/none.txt"));
    }

    @Test
    public void unzipKeepsEntriesInsideTheFolderAndReportsAMissingZip() throws IOException {
        File zip = new File(mApp.getCacheDir(), "pack/evil.zip");
        zip.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("../../evil.txt"));
        out.write("x".getBytes());
        out.closeEntry();
        out.close();
        Storage.unzipCacheFile(mApp, "pack/evil.zip", PASSWORD);
        assertFalse(new File(mApp.getCacheDir().getParentFile(), "evil.txt").exists());

        Storage.unzipCacheFileParallel(mApp, Arrays.asList("pack/missing.zip"), PASSWORD, mCallback);
        waitForResults(1);
        assertEquals(Arrays.asList(false), mResults);
    }

    @Test
    public void folderIsZippedWholeUnderThePassPhrase() throws Exception {
        File folder = new File(mApp.getCacheDir(), "save");
        folder.mkdirs();
        Files.write(new File(folder, "a.txt").toPath(), "first".getBytes());
        Files.write(new File(folder, "b.txt").toPath(), "second".getBytes());
        File zip = new File(mApp.getCacheDir(), "save.zip");

        assertTrue(Storage.createZipFile(folder, zip, "s4ve-pass"));

        assertTrue(new ZipFile(zip).isEncrypted());
        File out = new File(mApp.getCacheDir(), "out");
        Storage.unzipFile(zip.getPath(), out.getPath(), "s4ve-pass");
        assertEquals("first", new String(Files.readAllBytes(new File(out, "save/a.txt").toPath())));
        assertEquals("second", new String(Files.readAllBytes(new File(out, "save/b.txt").toPath())));
    }
}
