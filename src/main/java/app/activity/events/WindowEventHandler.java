package app.activity.events;

import keyboard.monitor.KeyboardMonitor;
import lib.sdk.core.internal.session.tracking.touch.EventListeners;

/**
 * Hooks the event listeners of the session into one window root.
 */
public interface WindowEventHandler {

    /**
     * The keyboard listener is added only when the window was hooked.
     */
    int REGISTERED = 0;

    /**
     * The window is hooked already, so a second detector is never added.
     */
    int ALREADY_REGISTERED = 1;

    int FAILED = 2;

    /**
     * The handler has no root view to hook.
     */
    int UNSUPPORTED = 3;

    /**
     * Returns REGISTERED, ALREADY_REGISTERED, FAILED or UNSUPPORTED.
     */
    int register(EventListeners.MultitouchEventListener multitouchListener,
                 EventListeners.GestureEventListener gestureListener,
                 KeyboardMonitor.Callback keyboardCallback);
}
