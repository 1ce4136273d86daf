package app.sensitive.view;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

/**
 * Views of an activity and their resource names.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * The root of the activity's window, or null when its decor view does not exist yet.
     */
    public static View getRootView(Activity activity) {
        // peekDecorView does not create the decor, unlike getDecorView, so an early call does not
        // force the window's setup.
        View decorView = activity.getWindow().peekDecorView();
        return decorView != null ? decorView.getRootView() : null;
    }

    /**
     * Resource entry name of the view's id, or null for a view without an id or with an id that has
     * no name.
     */
    public static String getViewName(View view) {
        // An id-less view is answered without a resource lookup.
        if (view == null || view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
