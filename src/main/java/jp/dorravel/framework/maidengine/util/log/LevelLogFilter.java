/*
 * Accepts levels at or above the threshold by enum order; a warn threshold passes warn and error,
 * drops debug and info.
 */
package jp.dorravel.framework.maidengine.util.log;

public class LevelLogFilter implements LogFilter<LogLevel> {

    private LogLevel mLogLevel;

    public LevelLogFilter(LogLevel defaultLevel) {
        mLogLevel = defaultLevel;
    }

    @Override
    public boolean isAcceptLog(LogLevel level) {
        return mLogLevel.ordinal() <= level.ordinal();
    }
}
