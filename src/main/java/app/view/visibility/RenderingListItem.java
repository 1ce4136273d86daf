package app.view.visibility;

import android.graphics.Rect;
import android.view.View;

/**
 * One view to draw: its rect in root coordinates and the part of it left visible by the clipping
 * of its ancestors.
 */
public final class RenderingListItem {

    public final View view;

    public final Rect viewRect;

    /**
     * The part of viewRect that ancestor clipping leaves; never larger than viewRect.
     */
    public final Rect visibleRect;

    public RenderingListItem(View view, Rect viewRect, Rect visibleRect) {
        this.view = view;
        this.viewRect = viewRect;
        this.visibleRect = visibleRect;
    }
}
