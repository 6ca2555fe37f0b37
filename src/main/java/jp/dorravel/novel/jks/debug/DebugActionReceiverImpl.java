/*
 * Builds this app's debug-action receiver by passing the activity and show flag straight to the
 * base class and supplying a notifier subclass whose icon and texts come from this app's
 * resources.
 */
package jp.dorravel.novel.jks.debug;

import android.app.Activity;

import jp.dorravel.common.debug.DebugActionNotifier;
import jp.dorravel.common.debug.DebugActionReceiver;
import jp.dorravel.novel.jks.R;

public class DebugActionReceiverImpl extends DebugActionReceiver {

    public DebugActionReceiverImpl(Activity activity, boolean show) {
        super(activity, show);
    }

    @Override
    protected DebugActionNotifier createDebugActionNotifier(Activity activity) {
        return new DebugActionNotifier(activity) {

            @Override
            protected int getIconId() {
                return R.drawable.ic_launcher;
            }

            @Override
            protected String getStringContentTitle() {
                return getContext().getString(R.string.debug_notification_content_title);
            }

            @Override
            protected String getStringTicker() {
                return getContext().getString(R.string.debug_notification_ticker);
            }

            @Override
            protected String getStringMenuTop() {
                return getContext().getString(R.string.debug_notification_action_app_debug_page);
            }

            @Override
            protected String getStringMenuDebugPage() {
                return getContext().getString(R.string.debug_notification_action_web_debug_page);
            }

        };
    }
}
