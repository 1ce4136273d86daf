package keyboard.state;

import android.app.Activity;
import android.view.Window;

import app.di.ServiceLocator;
import app.session.SessionTracker;

/**
 * Tells whether there is something on screen to record.
 */
public final class ViewStateProvider {

    private ViewStateProvider() {
    }

    /**
     * Kind 1 is the root view of the activity the current session records; it is null while there is
     * no session, no activity or no view yet. Other kinds have no state.
     */
    public static Object getState(int kind) {
        if (kind != 1) {
            return null;
        }
        SessionTracker sessionTracker = ServiceLocator.getSessionHandler();
        if (sessionTracker.currentSession == null) {
            return null;
        }
        Activity activity = sessionTracker.getCurrentActivity();
        Window window = activity != null ? activity.getWindow() : null;
        return window != null ? window.peekDecorView() : null;
    }
}
