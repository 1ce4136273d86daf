package app.overlay;

import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

/**
 * Finds the owner of a window root view.
 */
public final class ViewHelper {

    private ViewHelper() {
    }

    /**
     * The Window of a decor view (its mWindow field), or null for any other view.
     */
    public static Window getWindow(View view) {
        if (view == null) {
            return null;
        }
        try {
            Object window = Reflection.getFieldValue("mWindow", view);
            // The instanceof test also turns a missing field (null) and an unrelated mWindow value
            // into null.
            return window instanceof Window ? (Window) window : null;
        } catch (Exception e) {
            // Any reflection failure, including access the platform blocks, gives null instead of
            // an exception.
            return null;
        }
    }

    /**
     * The PopupWindow whose decor view this is (the outer instance of PopupWindow's inner decor
     * class), or null for any other view.
     */
    public static PopupWindow getPopupWindow(View view) {
        // PopupWindow's decor class is nested in PopupWindow, so its enclosing class tells a popup
        // decor view apart cheaply before any reflection.
        if (view == null || view.getClass().getEnclosingClass() != PopupWindow.class) {
            return null;
        }
        try {
            // this$0 is the field an inner class uses to reach its outer instance.
            Object popupWindow = Reflection.getFieldValue("this$0", view);
            return popupWindow instanceof PopupWindow ? (PopupWindow) popupWindow : null;
        } catch (Exception e) {
            return null;
        }
    }
}
