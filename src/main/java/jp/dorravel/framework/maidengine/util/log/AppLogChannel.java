/*
 * Bit flags, one bit each from 0x01 to 0x200, so channels combine with OR into a ChannelLogFilter
 * mask, e.g. DEBUG | ERROR = 0x06.
 */
package jp.dorravel.framework.maidengine.util.log;

public class AppLogChannel {

    public static final int DEFAULT = 0x01;
    public static final int DEBUG = 0x02;
    public static final int ERROR = 0x04;
    public static final int IO = 0x08;
    public static final int EVENT = 0x10;
    public static final int NETWORK = 0x20;
    public static final int TEST = 0x40;
    public static final int PAYMENT = 0x80;
    public static final int MEDIA = 0x100;
    public static final int JAVASCRIPT = 0x200;
}
