package app.view.visibility;

import android.view.View;

/**
 * Decides how a view enters the rendering list: an ignored view is left out with its children, a
 * masked view is listed but its children are not.
 */
public interface ViewPredicate {

    /**
     * True drops the view together with its whole subtree.
     */
    boolean isIgnored(View view);

    boolean isMasked(View view);
}
