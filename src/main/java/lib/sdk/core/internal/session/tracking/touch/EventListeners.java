package lib.sdk.core.internal.session.tracking.touch;

import keyboard.event.GestureEvent;
import keyboard.event.MultiTouchEvent;
import keyboard.event.ViewClassRecord;

/**
 * Callbacks of the touch detection on a window.
 */
public final class EventListeners {

    private EventListeners() {
    }

    public interface GestureEventListener {
        void onGesture(GestureEvent gesture);

        void onRageClick(ViewClassRecord rageClick);
    }

    public interface MultitouchEventListener {
        void onMultitouch(String action, MultiTouchEvent multitouch);
    }

    public static class DurationInfo {
    }
}
