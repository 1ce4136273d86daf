package app.activity.events.popup;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import app.activity.events.WindowEventHandler;
import app.activity.events.window.WindowHandler;
import app.overlay.Reflection;
import keyboard.monitor.KeyboardMonitor;
import lib.sdk.core.internal.session.tracking.touch.EventListeners;

/**
 * Hooks a PopupWindow: its touch interceptor is wrapped so every touch of the popup also goes
 * through a TouchDetector. Popups have no keyboard of their own, so no keyboard listener is added.
 */
public final class PopupWindowHandler implements WindowEventHandler {

    public final PopupWindow popupWindow;

    public final View view;

    public PopupWindowHandler(PopupWindow popupWindow, View view) {
        this.popupWindow = popupWindow;
        this.view = view;
    }

    @Override
    public int register(EventListeners.MultitouchEventListener multitouchListener,
                        EventListeners.GestureEventListener gestureListener,
                        KeyboardMonitor.Callback keyboardCallback) {
        if (view == null) {
            return UNSUPPORTED;
        }
        try {
            // PopupWindow exposes no getter for its interceptor, so it is read by reflection. Any
            // failure returns FAILED and leaves the popup as it was.
            Object interceptor = Reflection.getFieldValue("mTouchInterceptor", popupWindow);
            // A popup wrapped once is not wrapped again, so each touch is counted once.
            if (interceptor instanceof TrackingInterceptor) {
                return ALREADY_REGISTERED;
            }
            WindowHandler.TouchDetector detector = new WindowHandler.TouchDetector(view, multitouchListener,
                    gestureListener);
            // The old interceptor may be null; TrackingInterceptor then just stops consuming
            // touches.
            popupWindow.setTouchInterceptor(new TrackingInterceptor((View.OnTouchListener) interceptor, detector));
            return REGISTERED;
        } catch (Exception e) {
            return FAILED;
        }
    }

    /**
     * Shows every touch of the popup to the detector, then leaves it to the popup's own
     * interceptor.
     */
    public static final class TrackingInterceptor implements View.OnTouchListener {

        public final View.OnTouchListener delegate;

        public final WindowHandler.TouchDetector detector;

        public TrackingInterceptor(View.OnTouchListener delegate, WindowHandler.TouchDetector detector) {
            this.delegate = delegate;
            this.detector = detector;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            detector.onTouchEvent(event);
            // The detector sees the touch first and never consumes it. With no delegate the touch
            // is not consumed, so the popup handles it as usual.
            return delegate != null && delegate.onTouch(view, event);
        }
    }
}
