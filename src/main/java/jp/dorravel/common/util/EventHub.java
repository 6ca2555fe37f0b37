/*
 * Hands out event buses shared across the process: the library default plus two separate static
 * instances, so an event posted on one bus reaches only subscribers registered on that same bus.
 */
package jp.dorravel.common.util;

import de.greenrobot.event.EventBus;

/**
 * EventBus の Singleton版
 */
public class EventHub {
    private static EventBus sDebugSignalReceiverEventBus = new EventBus();
    private static EventBus sMainActivityEventBus = new EventBus();

    public static EventBus getDefault() {
        return EventBus.getDefault();
    }

    public static EventBus getDebugActionReceiver() {
        return sDebugSignalReceiverEventBus;
    }

    public static EventBus getMainActivity() {
        return sMainActivityEventBus;
    }
}
