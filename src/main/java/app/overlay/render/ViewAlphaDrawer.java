package app.overlay.render;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.view.visibility.RenderingListItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

// Draws a drawable into the given bounds with its alpha scaled by the view's alpha.
public final class ViewAlphaDrawer extends kotlin.jvm.internal.Lambda<Object> implements Function2<Drawable, Rect, Object> {
    public final RenderingListItem viewHolder;
    public final Canvas canvas;

    public ViewAlphaDrawer(RenderingListItem viewHolder, Canvas canvas) {
        super(2);
        this.viewHolder = viewHolder;
        this.canvas = canvas;
    }

    @Override
    public Object invoke(Drawable drawable, Rect bounds) {
        Intrinsics.checkNotNullParameter(drawable, "drawable");
        Object result;
        // With no bounds nothing is drawn and null is returned instead of Unit.INSTANCE.
        if(bounds != null) {
            View view = this.viewHolder.view;
            Intrinsics.checkNotNullParameter(drawable, "$this$applyViewAlpha");
            Intrinsics.checkNotNullParameter(view, "view");
            float alpha = drawable.getAlpha();
            Rect ownBounds = drawable.copyBounds();
            // The drawable's own alpha (0-255) is multiplied by the view alpha (0.0-1.0) and
            // truncated; alpha 200 under view alpha 0.5 draws at 100. The drawable is the app's
            // own, so its alpha and bounds are given back afterwards.
            drawable.setAlpha((int)(view.getAlpha() * alpha));
            drawable.setBounds(bounds);
            drawable.draw(this.canvas);
            drawable.setBounds(ownBounds);
            drawable.setAlpha((int) alpha);
            result = Unit.INSTANCE;
        } else {
            result = null;
        }

        return result;
    }
}
