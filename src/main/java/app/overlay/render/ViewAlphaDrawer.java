package app.overlay.render;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.view.visibility.RenderingListItem;

import l.f_2;
import l.j.a.c_2;
import l.j.b.d_2;

// Draws a drawable into the given bounds with its alpha scaled by the view's alpha.
public final class ViewAlphaDrawer extends l.j.b.e_2 implements c_2<Drawable, Rect, Object> {
    public final RenderingListItem viewHolder;
    public final Canvas canvas;

    public ViewAlphaDrawer(RenderingListItem viewHolder, Canvas canvas) {
        super(2);
        this.viewHolder = viewHolder;
        this.canvas = canvas;
    }

    @Override
    public Object b(Object drawableArg, Object boundsArg) {
        Drawable drawable = (Drawable) drawableArg;
        Rect bounds = (Rect) boundsArg;
        d_2.d(drawable, "drawable");
        Object result;
        // With no bounds nothing is drawn and null is returned instead of f_2.a.
        if(bounds != null) {
            View view = this.viewHolder.view;
            d_2.d(drawable, "$this$applyViewAlpha");
            d_2.d(view, "view");
            float alpha = drawable.getAlpha();
            // The drawable's own alpha (0-255) is multiplied by the view alpha (0.0-1.0) and
            // truncated; alpha 200 under view alpha 0.5 draws at 100. The scaled value stays on
            // the drawable afterwards.
            drawable.setAlpha((int)(view.getAlpha() * alpha));
            drawable.setBounds(bounds);
            drawable.draw(this.canvas);
            result = f_2.a;
        } else {
            result = null;
        }

        return result;
    }
}
