/*
 * Infers when the soft keyboard opens or closes by comparing, on each global layout pass, the
 * window's visible display frame with the root view's height. On a change of state it updates the
 * static fields of KeyboardMonitor, writes a debug log line and adds a KeyboardEvent to the
 * current session. Layout passes that leave the visibility unchanged return early. The callback is
 * cast to ViewEventListener to reach the session tracker.
 */
package keyboard.monitor;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import app.activity.tracking.ViewEventListener;
import app.overlay.Logger;
import app.session.SessionInstance;
import app.session.SessionTracker;
import keyboard.event.KeyboardEvent;
import keyboard.event.ViewFrame;

import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;
import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import kotlin.jvm.internal.Intrinsics;

public final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View view;
    public final KeyboardMonitor.Callback callback;
    /**
     * Reused on every layout pass, because getWindowVisibleDisplayFrame overwrites it in place.
     */
    public final Rect visibleFrame;

    public KeyboardLayoutListener(View view, KeyboardMonitor.Callback callback) {
        this.view = view;
        this.callback = callback;
        this.visibleFrame = new Rect();
    }

    @Override
    public void onGlobalLayout() {
        this.view.getWindowVisibleDisplayFrame(this.visibleFrame);
        View rootView = this.view.getRootView();
        Intrinsics.checkNotNullExpressionValue(rootView, "activityRoot.rootView");
        int screenDisplayHeight = rootView.getHeight();
        // For example, a root height of 2000 and a visible height of 1200 give a difference of
        // 800. That is above 300, which is 15% of 2000, so the keyboard counts as shown.
        int heightDiff = screenDisplayHeight - this.visibleFrame.height();
        // The keyboard counts as shown when it hides more than 15% of the root view.
        boolean keyboardVisible = heightDiff > screenDisplayHeight * 0.15;
        // KeyboardMonitor.keyboardVisible starts false, so a first layout with the keyboard closed
        // reports nothing.
        if(keyboardVisible == KeyboardMonitor.keyboardVisible) {
            return;
        }

        KeyboardMonitor.keyboardVisible = keyboardVisible;
        String type = keyboardVisible?"show":"hide";
        ViewFrame eventFrame;
        if(keyboardVisible) {
            int left = visibleFrame.left;
            int bottom = visibleFrame.bottom;
            int right = visibleFrame.right;
            // The keyboard is taken as the strip below the visible frame. With left 0, right 1080,
            // bottom 1200 and a root height of 2000, the frame is x 0, y 1200, width 1080 and
            // height 800.
            ViewFrame keyboardFrame = new ViewFrame(left, bottom, right - visibleFrame.left, screenDisplayHeight - visibleFrame.bottom);
            KeyboardMonitor.frame = keyboardFrame;
            ViewFrame viewFrame = KeyboardMonitor.frame;
            Intrinsics.checkNotNull(viewFrame);
            Intrinsics.checkNotNullParameter(viewFrame, "viewFrame");
            // The event receives its own ViewFrame instance, separate from the one stored in
            // KeyboardMonitor.frame.
            eventFrame = new ViewFrame(viewFrame.x, viewFrame.y, viewFrame.width, viewFrame.height);
        } else {
            // On hide, the event reuses the last shown frame, which is the same instance held in
            // KeyboardMonitor.frame, or a zero-sized frame if no show was recorded.
            ViewFrame viewFrame = KeyboardMonitor.frame;
            if(viewFrame == null) {
                viewFrame = new ViewFrame(0, 0, 0, 0);
            }

            eventFrame = viewFrame;
        }

        ViewEventListener listener = (ViewEventListener) callback;
        Object[] logArgs = new Object[2];
        String state;
        // Maps the event type to the word used in the log line.
        switch (type) {
            case "show":
                state = "visible";
                break;
            case "hide":
                state = "hidden";
                break;
            case "change":
                state = "changed";
                break;
            default:
                state = "unknown";
                break;
        }
        logArgs[0] = state;
        logArgs[1] = String.format("x=[%d] y=[%d] width=[%d] height=[%d]",
                new Object[]{eventFrame.x, eventFrame.y, eventFrame.width, eventFrame.height});
        Logger.debug(LogAspect.PRIVATE, "Lifecycle",
                String.format("Keyboard type=[%s] view frame: %s", logArgs));
        SessionTracker tracker = listener.tracker.getSessionTracker();
        // Mask bit 4 makes the event take the current time, so the 0L argument is ignored.
        KeyboardEvent event = new KeyboardEvent(type, eventFrame, 0L, 4);
        // The event is stored only if a session exists and the tracker's isEnabled check for
        // IGNORE_USER_INTERACTION passes. Otherwise it is built and discarded.
        if(tracker.currentSession != null && tracker.eventTracker.isEnabled(EventTrackingMode.IGNORE_USER_INTERACTION)) {
            SessionInstance session = tracker.currentSession;
            // Events are dropped while the session is flushing.
            if(!session.isFlushing.get()) {
                session.keyboardEvents.add(event);
            }
        }
    }

}
