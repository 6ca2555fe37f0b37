package jp.dorravel.framework.maidengine.util.log;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** What AppLog writes, as MaidApplication configures it and under other filters. */
@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @LogChannel(channel = AppLogChannel.NETWORK)
    private static class NetworkClass {
    }

    /** Priority and message of the lines written here. */
    private static List<String> written() {
        return ShadowLog.getLogsForTag(AppLog.TAG).stream().filter(item -> item.msg.startsWith("[t]"))
                .map(item -> item.type + " " + item.msg.substring(0, item.msg.indexOf(" --- ["))).collect(Collectors.toList());
    }

    @Test
    public void levelAndChannelFiltersDecideWhatIsWritten() {
        // As the app sets it up: on, debug level and above, channels DEBUG | ERROR | NETWORK | JAVASCRIPT.
        assertEquals("jp.dorravel.novel.jks", AppLog.TAG);
        AppLog.logd(AppLogChannel.DEBUG, "[t] debug %d", 1);
        assertEquals(-1, AppLog.logd(AppLogChannel.MEDIA, "[t] media"));
        AppLog.loge(AppLogChannel.ERROR, "[t] error 100%");
        AppLog.d(new NetworkClass(), "[t] network %s", "class");
        assertEquals(-1, AppLog.d(Object.class, "[t] no channel"));
        assertEquals("[3 [t] debug 1, 6 [t] error 100%, 3 [t] network class]", written().toString());

        // A warn threshold drops debug; warnings are written at debug priority.
        ShadowLog.clear();
        AppLog.setLevelFilter(new LevelLogFilter(LogLevel.warn));
        assertEquals(-1, AppLog.logd(AppLogChannel.DEBUG, "[t] debug"));
        AppLog.logw(AppLogChannel.DEBUG, "[t] warn");
        AppLog.loge(AppLogChannel.NETWORK, "[t] error");
        assertEquals("[3 [t] warn, 6 [t] error]", written().toString());

        // Switched off, nothing passes.
        AppLog.setEnableLog(false);
        assertEquals(-1, AppLog.loge(AppLogChannel.ERROR, "[t] off"));
        assertEquals(2, written().size());
    }
}
