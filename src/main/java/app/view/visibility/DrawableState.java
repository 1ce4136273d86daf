package app.view.visibility;

import android.graphics.drawable.Drawable;

/**
 * One drawable a view paints; isImageContent marks the content of an ImageView, which is placed
 * through the view's scale type.
 */
public final class DrawableState {

    public final Drawable drawable;

    /**
     * When true, the drawable is positioned by the view's scale type.
     */
    public final boolean isImageContent;

    public DrawableState(Drawable drawable, boolean isImageContent) {
        this.drawable = drawable;
        this.isImageContent = isImageContent;
    }
}
