package jp.dorravel.novel.jks.webkit;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.webkit.WebResourceResponse;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import jp.dorravel.common.webkit.JsView;
import jp.dorravel.novel.jks.AppHost;

/**
 * The page's side of the bridge in tests: requests a /native/ URL of the view as its WebView does
 * (on a thread of its own), and waits until the call it starts has run.
 */
public final class Page {

    /**
     * Anything starting with "http" is used whole; "noah_offer_enable" becomes NATIVE +
     * "noah_offer_enable".
     */
    private static final String NATIVE = AppHost.SITE + "/native/";
    private static final String THREAD = "page-request";
    private static final AtomicInteger sRunning = new AtomicInteger();

    private Page() {
    }

    /**
     * While a request runs, AsyncTasks the page's thread starts go to AsyncTask's pool, counted so
     * that request() can wait for them; those of other threads go to the default (serial) executor.
     */
    private static final Executor COUNTING = new Executor() {
        @Override
        public void execute(final Runnable command) {
            if (!THREAD.equals(Thread.currentThread().getName())) {
                AsyncTask.SERIAL_EXECUTOR.execute(command);
                return;
            }
            // Counted on the request thread, before that thread can end, so the wait never sees it
            // finished while one of its tasks is uncounted.
            sRunning.incrementAndGet();
            // Pool threads have other names, so tasks started from inside a counted task are
            // neither counted nor waited for.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        // In finally so a throwing task still drops the count; otherwise the wait
                        // in request() could never come true.
                        sRunning.decrementAndGet();
                    }
                }
            });
        }
    };

    /**
     * Requests /native/pathAndQuery of the site (or the whole URL given); returns the body (null
     * for no response or no data).
     */
    public static String request(final JsView view, String pathAndQuery) {
        final String url = pathAndQuery.startsWith("http") ? pathAndQuery : NATIVE + pathAndQuery;
        // Reading this once isAlive() is false sees the thread's write, since a thread's
        // termination happens-before that check.
        final String[] body = new String[1];
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                body[0] = read(view.getJsViewClient().shouldInterceptRequest(view, url));
            }
        }, THREAD);
        // Reset in finally so a failed wait does not leave COUNTING in place for later tests.
        ShadowPausedAsyncTask.overrideExecutor(COUNTING);
        try {
            thread.start();
            assertTrue(url, AppHost.waitFor(() -> !thread.isAlive() && sRunning.get() == 0));
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        AppHost.idle();
        return body[0];
    }

    private static String read(WebResourceResponse response) {
        if (response == null || response.getData() == null) {
            return null;
        }
        try (InputStream in = response.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 whatever encoding the response declares.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
