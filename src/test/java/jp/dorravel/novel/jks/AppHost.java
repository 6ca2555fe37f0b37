package jp.dorravel.novel.jks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Callable;

import bannerAdManager.BannerAdService;
import de.greenrobot.event.EventBus;
import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.AnalyticsManager;
import jp.appAdForce.android.LtvManager;
import jp.dorravel.common.client.AppResourceLoader;
import jp.dorravel.common.util.EventHub;
import jp.noahapps.sdk.Noah;

import jp.dorravel.novel.jks.app.activity.MainActivity;
import stubs.server.GameServer;
import stubs.store.StoreBillingService;
import stubs.store.StoreInstaller;

/**
 * Gives the Robolectric host what a phone has (free cache space, a signing certificate, media
 * info, the store app and the game's server on this machine), and launches the app's activity.
 */
public final class AppHost {

    /** The signing certificate of this install, as a signed install would carry it. */
    public static final byte[] CERTIFICATE = "jks-test-certificate".getBytes();

    /** The stand-ins' settings (stub-config.properties), read once for the tests. */
    public static final Properties CONFIG = GameServer.loadConfig();
    /** The game's site on this machine, as the settings give it. */
    public static final String SITE = CONFIG.getProperty("site.url");

    /**
     * Each Robolectric sandbox loads its own copy of this class. Only the system property below is
     * shared across sandboxes.
     */
    private static GameServer sServer;

    private AppHost() {
    }

    /** The game's server stand-in on loopback, started once for the run and cleared for each use. */
    public static synchronized GameServer server() {
        if (sServer == null) {
            try {
                // A server that another Robolectric sandbox of this run started holds the port.
                Closeable previous = (Closeable) System.getProperties().get(AppHost.class.getName());
                if (previous != null) {
                    previous.close();
                }
                sServer = new GameServer().start();
                // Stored as a plain Closeable because the GameServer class of another sandbox is a
                // different class, and a cast to it would fail.
                System.getProperties().put(AppHost.class.getName(), new Closeable() {
                    // Holds this sandbox's server, so a later sandbox stops this one rather than
                    // its own.
                    private final GameServer mServer = sServer;

                    @Override
                    public void close() {
                        mServer.stop();
                    }
                });
            } catch (IOException e) {
                // A server that cannot start fails every test that needs it.
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    /** Prepares the host: call before the app's activity starts. */
    public static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears recorded requests and set statuses, so each test sees only its own.
        server().reset();
        // The process starts anew for each test: the loaders it holds for the process go with it.
        clearStatic(AppResourceLoader.class, "mInstance");
        clearStatic(AppResourceLoader.class, "mBackgroundInstance");
        // Fresh event buses, so subscribers left from an earlier test's activity get no events.
        setStatic(EventHub.class, "sDebugSignalReceiverEventBus", new EventBus());
        setStatic(EventHub.class, "sMainActivityEventBus", new EventBus());
        // The ad SDKs of the earlier process are gone with it, and with them what they were called for.
        Noah.onPause();
        Noah.calls().clear();
        BannerAdService.calls().clear();
        AdManager.calls().clear();
        AnalyticsManager.calls().clear();
        LtvManager.calls().clear();
        // Gives 2^20 = 1,048,576 blocks each as total, free and available on the cache directory.
        ShadowStatFs.registerStats(app.getCacheDir(), 1 << 20, 1 << 20, 1 << 20);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The certificate the payment encryption reads. SecurityTest swaps it to show that
        // decryption depends on it.
        info.signatures = new Signature[]{new Signature(CERTIFICATE)};
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source reports a 1000 ms duration and no preparation delay.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // The store's state is reset before the store app is installed again.
        StoreBillingService.reset();
        StoreInstaller.install(app);
        return app;
    }

    private static void clearStatic(Class<?> type, String name) {
        setStatic(type, name, null);
    }

    /**
     * A renamed or missing field throws IllegalStateException instead of being skipped.
     */
    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches MainActivity from the launcher and lets it settle. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the work posted during creation before the caller looks at the activity.
        idle();
        return controller;
    }

    /** Runs the main looper until nothing is due now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock go on with real time for a moment, running what falls due. */
    private static void step() throws InterruptedException {
        // Background threads get 20 ms of real time, and the looper's clock moves the same 20 ms.
        // This keeps delayed main-thread work in step with the threads.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper while the app's threads work, until the condition holds (or 10 s pass). */
    public static boolean waitFor(Callable<Boolean> condition) {
        // A 10000 ms deadline on the wall clock.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call()) {
                    return true;
                }
                step();
            }
            // One last check after the deadline, so a condition met during the final step still
            // counts.
            return condition.call();
        } catch (Exception e) {
            // An exception from the condition, or an interrupt while sleeping, becomes
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for a while, for work the app's threads finish later. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                step();
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag and returns early.
            Thread.currentThread().interrupt();
        }
    }
}
