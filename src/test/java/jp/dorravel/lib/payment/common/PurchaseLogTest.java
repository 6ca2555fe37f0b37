/*
 * Checks that PurchaseLog returns -1 and writes nothing under the app's tag while it is off. It
 * also checks that after setEnableLog(true) each message is written at its own level (debug, warn,
 * error), followed by the calling class and method.
 */
package jp.dorravel.lib.payment.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** What PurchaseLog writes, off as the app sets it and once switched on. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseLogTest {

    @Test
    public void writesOnlyWhenEnabledAtItsPriorityWithTheCaller() {
        // The app's purchase_log setting leaves it off.
        assertEquals(-1, PurchaseLog.logd("[t] off %s", "x"));
        assertEquals(-1, PurchaseLog.loge("[t] off"));
        assertTrue(ShadowLog.getLogsForTag("jp.dorravel.novel.jks").isEmpty());

        PurchaseLog.setEnableLog(true);
        PurchaseLog.logd("[t] sku:%s", "a.b");
        // A lone % with no format arguments must still come out exactly as written.
        PurchaseLog.logw("[t] 100%");
        PurchaseLog.loge("[t] error");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("jp.dorravel.novel.jks");
        assertEquals(3, logs.size());
        int[] types = {Log.DEBUG, Log.WARN, Log.ERROR};
        String[] messages = {"[t] sku:a.b", "[t] 100%", "[t] error"};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], logs.get(i).type);
            // Each message is followed by " --- [" and the caller's class and method, then a
            // colon, here this very test method. Whatever follows the colon is not checked.
            assertTrue(logs.get(i).msg, logs.get(i).msg.startsWith(messages[i]
                    + " --- [PurchaseLogTest.writesOnlyWhenEnabledAtItsPriorityWithTheCaller:"));
        }
    }
}
