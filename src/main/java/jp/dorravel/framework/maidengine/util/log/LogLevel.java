package jp.dorravel.framework.maidengine.util.log;

public enum LogLevel {

    // using for checking log level
    debug, info, warn, error
}
