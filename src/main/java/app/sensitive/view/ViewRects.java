package app.sensitive.view;

import android.graphics.Rect;
import android.view.View;

/**
 * View bounds in screen coordinates.
 */
public final class ViewRects {

    private ViewRects() {
    }

    public static Rect toRect(View view) {
        int[] location = new int[2];
        // Screen position includes the window's offset. Width and height come from the last
        // layout, so an unlaid view gives an empty rect.
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
