package app.view.visibility;

import android.graphics.drawable.Drawable;

/**
 * A leaf drawable taken out of a container drawable, with the gravity the container gave it (null
 * when it fills its bounds).
 */
public final class ExtractedDrawable {

    public final Drawable drawable;

    public final Integer gravity;

    /**
     * Not final, unlike the other fields, so it can be changed after extraction.
     */
    public boolean isImageContent;

    public ExtractedDrawable(Drawable drawable, Integer gravity, boolean isImageContent) {
        this.drawable = drawable;
        this.gravity = gravity;
        this.isImageContent = isImageContent;
    }
}
