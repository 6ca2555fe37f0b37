/*
 * Accepts a channel sharing a bit with the mask: mask 0x06 accepts ERROR 0x04, rejects IO 0x08,
 * and never accepts channel 0.
 */
package jp.dorravel.framework.maidengine.util.log;

public class ChannelLogFilter implements LogFilter<Integer> {

    int mChannels;

    public ChannelLogFilter(int channels) {
        mChannels = channels;
    }

    public Integer getChannels() {
        return mChannels;
    }

    @Override
    public boolean isAcceptLog(Integer channel) {
        return (mChannels & channel) != 0;
    }
}
