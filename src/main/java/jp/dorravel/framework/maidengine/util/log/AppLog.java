/*
 * Static Android logging front end that decides, per call, whether a message reaches
 * android.util.Log and then appends the caller's class, method and line. Each public method asks
 * isAccept, which needs the global switch, the level filter and the channel filter to agree. The
 * channel is either an int bitmask or read from a LogChannel annotation on a class or an object's
 * class. A shared key-to-start-time map backs the clock methods, and the alert methods also show a
 * Toast.
 */
package jp.dorravel.framework.maidengine.util.log;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Logging Log Filtering Facility.
 *
 */
public class AppLog {

    /**
     * Tag for every android.util.Log call; it stays the simple class name until setTag swaps in
     * the context's package name.
     */
    public static String TAG = AppLog.class.getSimpleName();

    /**
     * Checked first by isAccept and initially false, so nothing is logged or toasted until
     * setEnableLog(true).
     */
    private static boolean ENABLE_LOG = false;

    public static void setEnableLog(boolean isEnableLog) {
        ENABLE_LOG = isEnableLog;
    }

    public static boolean isEnableLog() {
        return ENABLE_LOG;
    }

    /**
     * debug is the lowest LogLevel, so by default every level passes; the channel mask starts with
     * only the ERROR bit, so other channels are dropped until setChannelFilter replaces it.
     */
    public static LogFilter sLevelLogFilter = new LevelLogFilter(LogLevel.debug);
    public static LogFilter sChannelLogFilter = new ChannelLogFilter(AppLogChannel.ERROR);

    private static Map<Object, Long> sClockMap = new HashMap<Object, Long>();

    public static void setTag(Context ctx) {
        TAG = ctx.getPackageName();
    }

    public static boolean isAcceptLevel(LogLevel level) {
        return sLevelLogFilter.isAcceptLog(level);
    }

    public static Class<AppLog> setLevelFilter(LevelLogFilter logFilter) {
        if (logFilter == null) {
            throw new IllegalArgumentException("level filter should not be null");
        }
        sLevelLogFilter = logFilter;
        return AppLog.class;
    }

    public static boolean isAcceptChannel(Object classOrObject) {

        Class<?> clazz = null;

        // Any non-Class argument is replaced by its runtime class; a null argument throws
        // NullPointerException here.
        if (classOrObject instanceof Class<?>) {
            clazz = (Class<?>) classOrObject;
        } else {
            clazz = classOrObject.getClass();
        }

        if (clazz.isAnnotationPresent(LogChannel.class)) {
            LogChannel ch = clazz.getAnnotation(LogChannel.class);
            return sChannelLogFilter.isAcceptLog(ch.channel());
        } else {
            // Unannotated classes map to channel 0, which a bitmask test always rejects; the
            // annotation's default of 0 behaves the same.
            return sChannelLogFilter.isAcceptLog(0);
        }
    }

    public static boolean isAcceptChannel(int channel) {
        return sChannelLogFilter.isAcceptLog(channel);
    }

    public static Class<AppLog> setChannelFilter(ChannelLogFilter channelFilter) {
        if (channelFilter == null) {
            throw new IllegalArgumentException("channel filter should not be null");
        }
        sChannelLogFilter = channelFilter;
        return AppLog.class;
    }

    private static boolean isAccept(LogLevel level, int channel) {
        return isEnableLog() && isAcceptLevel(level) && isAcceptChannel(channel);
    }

    private static boolean isAccept(LogLevel level, Object classOrObject) {
        return isEnableLog() && isAcceptLevel(level) && isAcceptChannel(classOrObject);
    }

    public static int d(Object classOrObject, String format, Object... args) {

        if (!isAccept(LogLevel.debug, classOrObject)) {
            return -1;
        }

        // Without arguments the format is logged verbatim, so a literal percent sign is not
        // interpreted; -1 replaces the Log result when the message is filtered out.
        if (args != null && args.length > 0) {
            return _logd(String.format(format, args));
        } else {
            return _logd(format);
        }
    }

    public static int w(Object classOrObject, String format, Object... args) {

        if (!isAccept(LogLevel.warn, classOrObject)) {
            return -1;
        }

        if (args != null && args.length > 0) {
            return _logw(String.format(format, args));
        } else {
            return _logw(format);
        }
    }

    public static int e(Object classOrObject, String format, Object... args) {

        if (!isAccept(LogLevel.error, classOrObject)) {
            return -1;
        }

        if (args != null && args.length > 0) {
            return _loge(String.format(format, args));
        } else {
            return _loge(format);
        }
    }

    public static int logd(int channel, String format, Object... args) {

        if (!isAccept(LogLevel.debug, channel)) {
            return -1;
        }

        if (args != null && args.length > 0) {
            return _logd(String.format(format, args));
        } else {
            return _logd(format);
        }
    }

    public static int logw(int channel, String format, Object... args) {

        if (!isAccept(LogLevel.warn, channel)) {
            return -1;
        }

        if (args != null && args.length > 0) {
            return _logw(String.format(format, args));
        } else {
            return _logw(format);
        }
    }

    public static int loge(int channel, String format, Object... args) {

        if (!isAccept(LogLevel.error, channel)) {
            return -1;
        }

        if (args != null && args.length > 0) {
            return _loge(String.format(format, args));
        } else {
            return _loge(format);
        }
    }

    private static int _logd(String msg) {

        // With layer 2, getSourceTag skips this helper and the public method above it, so these
        // helpers must be called directly from a public method or the reported frame shifts.
        return android.util.Log.d(TAG, msg + getSourceTag(2));
    }

    private static int _logw(String msg) {

        return android.util.Log.d(TAG, msg + getSourceTag(2));
    }

    private static int _loge(String msg) {

        return android.util.Log.e(TAG, msg + getSourceTag(2));
    }

    public static long startClock(Object key) {

        Long startTime = System.currentTimeMillis();
        sClockMap.put(key, startTime);
        return startTime;
    }

    public static long stopClock(Object key) {

        long nowTime = System.currentTimeMillis();
        // Unboxing throws NullPointerException if startClock never ran with an equal key; the
        // entry is kept, so a second stop measures from the same start.
        long startTime = sClockMap.get(key);

        long elapsedTime = nowTime - startTime;
        // Example: 1500 ms elapsed logs 1.500000 [s] on the DEBUG channel, which the default mask
        // rejects, yet the milliseconds are still returned; the source tag names stopClock itself,
        // since the call passes through logd.
        logd(AppLogChannel.DEBUG, "[clock][%s] %f [s]", key.toString(),
                (double) elapsedTime / 1000.0);

        return elapsedTime;
    }

    public static void clearClock() {

        sClockMap.clear();
    }

    public static int alertd(Context context, String format, Object... args) {

        if (!isAccept(LogLevel.debug, AppLogChannel.DEBUG)) {
            return -1;
        }

        if (args != null && args.length > 0) {
            format = String.format(format, args);

        }
        Toast.makeText(context, format, Toast.LENGTH_SHORT).show();
        return _logd(format);

    }

    public static int alerte(Context context, String format, Object... args) {

        if (!isAccept(LogLevel.error, AppLogChannel.ERROR)) {
            return -1;
        }

        if (args != null && args.length > 0) {
            format = String.format(format, args);

        }
        Toast.makeText(context, format, Toast.LENGTH_SHORT).show();
        return _loge(format);
    }

    public static String getSourceTag(int layer) {

        StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();

        // Index 3 plus layer counts down from the top of the current stack, so the call depth
        // decides which frame is described.
        StackTraceElement stack = stackTraces[3 + layer];

        String methodName = stack.getMethodName();
        String className = stack.getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);
        int lineNumber = stack.getLineNumber();
        StringBuffer sb = new StringBuffer();

        sb.append(" --- [");
        sb.append(className);
        sb.append(".");
        sb.append(methodName);
        sb.append(":");
        sb.append(lineNumber);
        sb.append("]");

        return sb.toString();
    }
}
