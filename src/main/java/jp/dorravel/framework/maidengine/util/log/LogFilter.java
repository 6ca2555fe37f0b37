/*
 * Single accept-or-reject test implemented by AppLog's level and channel filters.
 */
package jp.dorravel.framework.maidengine.util.log;

public interface LogFilter<T> {

    public boolean isAcceptLog(T condition);
}
