package app.activity.events.window;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import app.activity.events.WindowEventHandler;
import app.di.ServiceLocator;
import app.overlay.RandomStrings;
import app.sensitive.view.ViewRects;
import keyboard.event.FloatPoint;
import keyboard.event.GestureEvent;
import keyboard.event.MultiTouchEvent;
import keyboard.event.PointerTouch;
import keyboard.event.ViewClassRecord;
import keyboard.event.ViewFrame;
import keyboard.monitor.KeyboardLayoutListener;
import keyboard.monitor.KeyboardMonitor;
import lib.sdk.core.internal.session.tracking.touch.EventListeners;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Hooks a Window: its Window.Callback is wrapped so every touch also goes through a
 * TouchDetector, and the keyboard listener is put on the root's view tree.
 */
public final class WindowHandler implements WindowEventHandler {

    public final Window window;

    public final View view;

    public WindowHandler(Window window, View view) {
        this.window = window;
        this.view = view;
    }

    @Override
    public int register(EventListeners.MultitouchEventListener multitouchListener,
                        EventListeners.GestureEventListener gestureListener,
                        KeyboardMonitor.Callback keyboardCallback) {
        if (view == null) {
            return UNSUPPORTED;
        }
        Window.Callback callback = window.getCallback();
        // Nothing changes on a second call, not even the keyboard listener.
        if (callback instanceof TrackingCallback) {
            return ALREADY_REGISTERED;
        }
        try {
            TouchDetector detector = new TouchDetector(view, multitouchListener, gestureListener);
            // The decor view's own context leads to the application; the window's is the activity
            detector.context = window.getContext();
            window.setCallback(new TrackingCallback(callback, detector));
            if (keyboardCallback != null) {
                KeyboardLayoutListener keyboardListener = new KeyboardLayoutListener(view, keyboardCallback);
                view.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener);
                // Only a weak reference is kept here; the view tree observer holds the listener.
                // Each registration replaces the previous reference.
                KeyboardMonitor.listenerRef = new WeakReference<>(keyboardListener);
            }
            return REGISTERED;
        } catch (Exception e) {
            return FAILED;
        }
    }

    /**
     * Turns the touches of one window root into multitouch records, gestures (double tap, long
     * press, pan, pinch, rotation) and rage clicks (three or more taps close together in a short
     * time).
     */
    public static final class TouchDetector {

        /**
         * Taps further apart than this never count toward the same rage click.
         */
        public static final long RAGE_CLICK_INTERVAL_MS = 1000L;

        /**
         * The tap that makes the count reach this number reports the rage click.
         */
        public static final int RAGE_CLICK_TAPS = 3;

        /**
         * The smallest change in the two-finger angle that counts as a rotation.
         */
        public static final float ROTATION_THRESHOLD_DEGREES = 15.0F;

        public final View root;

        public final EventListeners.MultitouchEventListener multitouchListener;

        public final EventListeners.GestureEventListener gestureListener;

        /**
         * The context the touched screen belongs to; rage clicks name its activity.
         */
        public Context context;

        private final GestureDetector gestureDetector;

        private final ScaleGestureDetector scaleDetector;

        private final float rageClickRadius;

        private boolean scrolling;

        private boolean flung;

        /**
         * Reset at each scale start and multiplied by each step's factor.
         */
        private float scale = 1.0F;

        /**
         * Null when no two-finger start is being tracked.
         */
        private Float initRotation;

        /**
         * Copies made with MotionEvent.obtain; each one is recycled when it leaves this list.
         */
        private final List<MotionEvent> taps = new ArrayList<>();

        public TouchDetector(View root, EventListeners.MultitouchEventListener multitouchListener,
                             EventListeners.GestureEventListener gestureListener) {
            this.root = root;
            this.multitouchListener = multitouchListener;
            this.gestureListener = gestureListener;
            Context context = root.getContext();
            this.context = context;
            // Gesture timeouts such as long press are posted to the main looper, so those
            // callbacks run on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            // 48 dp in pixels. At density 3 (xxhdpi) that is 144 px.
            rageClickRadius = 48 * context.getResources().getDisplayMetrics().density;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    emitGesture("DOUBLE_TAP", event, 2, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F);
                    // These return values change nothing here: the detectors' results are ignored,
                    // and touches are never consumed.
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent event) {
                    emitGesture("LONG_PRESS", event, 1, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F);
                }

                @Override
                public boolean onScroll(MotionEvent start, MotionEvent event, float distanceX, float distanceY) {
                    // Cleared on up or cancel; while it is set, the up counts as no tap.
                    scrolling = true;
                    return false;
                }

                @Override
                public boolean onFling(MotionEvent start, MotionEvent event, float velocityX, float velocityY) {
                    flung = true;
                    // Speed is the length of the velocity vector in px/s. For example, (300, 400)
                    // gives 500.
                    emitGesture("PAN", event, 1, (float) Math.hypot(velocityX, velocityY), velocityX, velocityY,
                            1.0F, 0.0F, 0.0F);
                    return false;
                }
            }, handler);
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    // True so scale steps follow. Each pinch starts from 1.
                    scale = 1.0F;
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // For example, factors 1.1 then 1.2 give a scale of 1.32.
                    scale *= detector.getScaleFactor();
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                    emitGesture("PINCH", detector.getFocusX(), detector.getFocusY(), 2, 0.0F, 0.0F, 0.0F, scale,
                            0.0F, 0.0F);
                }
            }, handler);
        }

        /**
         * Takes one touch event of the window; never consumes it.
         */
        public void onTouchEvent(MotionEvent event) {
            try {
                // The detectors run before the up is examined, so scrolling and flung already
                // include this event.
                emitMultitouch(event);
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                trackRotation(event);
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_UP) {
                    // A scroll that ended without a fling becomes a PAN at the lift point with
                    // zero velocity. A fling has already reported its own PAN.
                    if (scrolling && !flung) {
                        emitGesture("PAN", event, 1, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F);
                    } else if (!scrolling && event.getEventTime() - event.getDownTime() < 500L) {
                        trackTap(event);
                    }
                }
                // Flags are reset only after the up has been judged.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    scrolling = false;
                    flung = false;
                }
            } catch (RuntimeException e) {
                // A failing listener never breaks the app's own touch handling.
            }
        }

        private void emitMultitouch(MotionEvent event) {
            String action = actionName(event.getActionMasked());
            // Actions without a name, such as hover or outside, send no multitouch record.
            if (action == null) {
                return;
            }
            // The first pointer's offset between raw and view coordinates moves every pointer to
            // screen coordinates. For example, getX 10 and getRawX 110 put a second pointer at x
            // 50 on 150.
            float offsetX = event.getRawX() - event.getX();
            float offsetY = event.getRawY() - event.getY();
            List<PointerTouch> touches = new ArrayList<>();
            for (int i = 0; i < event.getPointerCount(); i++) {
                // Coordinates are truncated to whole pixels.
                touches.add(new PointerTouch((int) (event.getX(i) + offsetX), (int) (event.getY(i) + offsetY),
                        event.getPointerId(i)));
            }
            multitouchListener.onMultitouch(action, new MultiTouchEvent(touches));
        }

        private static String actionName(int action) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    return "down";
                case MotionEvent.ACTION_UP:
                    return "up";
                case MotionEvent.ACTION_MOVE:
                    return "move";
                case MotionEvent.ACTION_CANCEL:
                    return "cancel";
                case MotionEvent.ACTION_POINTER_DOWN:
                    return "pointer_down";
                case MotionEvent.ACTION_POINTER_UP:
                    return "pointer_up";
                default:
                    return null;
            }
        }

        private void trackRotation(MotionEvent event) {
            int action = event.getActionMasked();
            // On POINTER_DOWN the count already includes the new finger, so 2 means the second
            // finger just went down.
            if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
                initRotation = angle(event);
            } else if (action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2 && initRotation != null) {
                float rotation = angle(event);
                // For example, from 10 to 30 degrees is a change of 20, which is reported.
                if (Math.abs(rotation - initRotation) >= ROTATION_THRESHOLD_DEGREES) {
                    // The midpoint of the two fingers, moved to screen coordinates with the
                    // event's offset.
                    emitGesture("ROTATION", (event.getX(0) + event.getX(1)) / 2 + event.getRawX() - event.getX(),
                            (event.getY(0) + event.getY(1)) / 2 + event.getRawY() - event.getY(), 2, 0.0F, 0.0F, 0.0F,
                            1.0F, initRotation, rotation);
                }
                // Cleared either way, so the next rotation needs a new two-finger start.
                initRotation = null;
            }
        }

        private static float angle(MotionEvent event) {
            // The angle of the line from pointer index 0 to index 1, in degrees from -180 to 180.
            return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
        }

        /**
         * Counts quick taps near each other; the third within a second is reported as a rage click
         * and the count starts over.
         */
        private void trackTap(MotionEvent event) {
            // A copy, because the system may reuse the dispatched event once handling returns.
            MotionEvent tap = MotionEvent.obtain(event);
            List<MotionEvent> recent = new ArrayList<>();
            for (MotionEvent previous : taps) {
                // A previous tap stays only if it is within 1000 ms and the radius of this one.
                // The rest are recycled now.
                if (tap.getEventTime() - previous.getEventTime() <= RAGE_CLICK_INTERVAL_MS
                        && Math.hypot(tap.getRawX() - previous.getRawX(), tap.getRawY() - previous.getRawY())
                        <= rageClickRadius) {
                    recent.add(previous);
                } else {
                    previous.recycle();
                }
            }
            recent.add(tap);
            taps.clear();
            taps.addAll(recent);
            // For example, taps at 0, 400 and 800 ms within 144 px report on the third, and
            // counting starts again from zero.
            if (taps.size() >= RAGE_CLICK_TAPS) {
                for (MotionEvent previous : taps) {
                    previous.recycle();
                }
                taps.clear();
                // Like every event time, the rage click's is counted from the session start
                gestureListener.onRageClick(new ViewClassRecord(RandomStrings.randomString(10),
                        System.currentTimeMillis() - ServiceLocator.getSessionHandler().getSessionStartTime(),
                        activityName()));
            }
        }

        private String activityName() {
            Context context = this.context;
            // Wrappers are unwrapped until an activity turns up. Otherwise the innermost context's
            // class is named, or null when there is no context.
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return context.getClass().getName();
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return context != null ? context.getClass().getName() : null;
        }

        private void emitGesture(String type, MotionEvent event, int taps, float velocity, float velocityX,
                                 float velocityY, float scale, float initRotation, float rotation) {
            emitGesture(type, event.getRawX(), event.getRawY(), taps, velocity, velocityX, velocityY, scale,
                    initRotation, rotation);
        }

        /**
         * Reports a gesture at a screen point, framed by the deepest visible view under it.
         */
        private void emitGesture(String type, float x, float y, int taps, float velocity, float velocityX,
                                 float velocityY, float scale, float initRotation, float rotation) {
            // x and y are screen coordinates, so ViewRects must give rects in the same space.
            Rect frame = ViewRects.toRect(viewAt(root, (int) x, (int) y));
            gestureListener.onGesture(new GestureEvent(type, new FloatPoint(x, y),
                    new ViewFrame(frame.left, frame.top, frame.width(), frame.height()), taps, velocity,
                    new FloatPoint(velocityX, velocityY), scale, initRotation, rotation));
        }

        /**
         * The deepest visible view containing the point, or the given view when no child contains
         * it.
         */
        private static View viewAt(View view, int x, int y) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Children are searched from last to first, since later children draw on top. The
                // first visible match wins even if it overlaps others.
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = group.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE && ViewRects.toRect(child).contains(x, y)) {
                        return viewAt(child, x, y);
                    }
                }
            }
            return view;
        }
    }

    /**
     * The window's own callback, with every touch shown to the detector first.
     */
    public static final class TrackingCallback implements Window.Callback {

        public final Window.Callback delegate;

        public final TouchDetector detector;

        public TrackingCallback(Window.Callback delegate, TouchDetector detector) {
            this.delegate = delegate;
            this.detector = detector;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The delegate alone decides whether the touch is consumed. With no delegate it is
            // not.
            detector.onTouchEvent(event);
            return delegate != null && delegate.dispatchTouchEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // The other calls go straight to the delegate. With no delegate, booleans are false
            // and views and modes are null.
            return delegate != null && delegate.dispatchKeyEvent(event);
        }

        @Override
        public boolean dispatchKeyShortcutEvent(KeyEvent event) {
            return delegate != null && delegate.dispatchKeyShortcutEvent(event);
        }

        @Override
        public boolean dispatchTrackballEvent(MotionEvent event) {
            return delegate != null && delegate.dispatchTrackballEvent(event);
        }

        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent event) {
            return delegate != null && delegate.dispatchGenericMotionEvent(event);
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
            return delegate != null && delegate.dispatchPopulateAccessibilityEvent(event);
        }

        @Override
        public View onCreatePanelView(int featureId) {
            return delegate != null ? delegate.onCreatePanelView(featureId) : null;
        }

        @Override
        public boolean onCreatePanelMenu(int featureId, Menu menu) {
            return delegate != null && delegate.onCreatePanelMenu(featureId, menu);
        }

        @Override
        public boolean onPreparePanel(int featureId, View view, Menu menu) {
            return delegate != null && delegate.onPreparePanel(featureId, view, menu);
        }

        @Override
        public boolean onMenuOpened(int featureId, Menu menu) {
            return delegate != null && delegate.onMenuOpened(featureId, menu);
        }

        @Override
        public boolean onMenuItemSelected(int featureId, MenuItem item) {
            return delegate != null && delegate.onMenuItemSelected(featureId, item);
        }

        @Override
        public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
            if (delegate != null) {
                delegate.onWindowAttributesChanged(attrs);
            }
        }

        @Override
        public void onContentChanged() {
            if (delegate != null) {
                delegate.onContentChanged();
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            if (delegate != null) {
                delegate.onWindowFocusChanged(hasFocus);
            }
        }

        @Override
        public void onAttachedToWindow() {
            if (delegate != null) {
                delegate.onAttachedToWindow();
            }
        }

        @Override
        public void onDetachedFromWindow() {
            if (delegate != null) {
                delegate.onDetachedFromWindow();
            }
        }

        @Override
        public void onPanelClosed(int featureId, Menu menu) {
            if (delegate != null) {
                delegate.onPanelClosed(featureId, menu);
            }
        }

        @Override
        public boolean onSearchRequested() {
            return delegate != null && delegate.onSearchRequested();
        }

        @Override
        public boolean onSearchRequested(SearchEvent searchEvent) {
            return delegate != null && delegate.onSearchRequested(searchEvent);
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
            return delegate != null ? delegate.onWindowStartingActionMode(callback) : null;
        }

        @Override
        public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
            return delegate != null ? delegate.onWindowStartingActionMode(callback, type) : null;
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            if (delegate != null) {
                delegate.onActionModeStarted(mode);
            }
        }

        @Override
        public void onActionModeFinished(ActionMode mode) {
            if (delegate != null) {
                delegate.onActionModeFinished(mode);
            }
        }
    }
}
