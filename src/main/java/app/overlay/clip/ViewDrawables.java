package app.overlay.clip;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import app.sensitive.view.ViewRects;
import app.view.visibility.DrawableState;
import app.view.visibility.ExtractedDrawable;
import app.view.visibility.RenderingListItem;
import app.view.visibility.ViewPredicate;

import java.util.ArrayList;
import java.util.List;

/**
 * Flattens a view tree into the list of views to draw and takes apart what each view paints.
 * Rects are in screen coordinates, so the views of several window roots share one space.
 */
public final class ViewDrawables {

    private ViewDrawables() {
    }

    /**
     * Adds the view (unless it is invisible or ignored) and then its children, depth first in
     * child order. With clipToBounds the view's visible rect is its rect cut to clip; a view that
     * ends up with nothing visible is left out with its children. A masked view is added, but its
     * children are not.
     */
    public static void fillRenderingList(View view, List<RenderingListItem> list, Rect clip, boolean clipToBounds,
                                         ViewPredicate predicate) {
        // Returning here drops the whole subtree, because the children are never visited.
        if (!isVisible(view) || predicate.isIgnored(view)) {
            return;
        }
        Rect viewRect = ViewRects.toRect(view);
        // A copy, so that intersecting with clip leaves viewRect intact. The item keeps both the
        // full rect and the visible rect.
        Rect visibleRect = new Rect(viewRect);
        // Without clipToBounds or a clip, the visible rect is the full rect. When there is no
        // overlap, intersect() returns false and the view is left out.
        if (clipToBounds && clip != null && !visibleRect.intersect(clip)) {
            return;
        }
        // The parent goes in before its children, so the list is in pre-order.
        list.add(new RenderingListItem(view, viewRect, visibleRect));
        // Masked views and non-groups end the recursion here.
        if (predicate.isMasked(view) || !(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        ChildClipper clipper = new ChildClipper(group, list, visibleRect, predicate);
        for (int i = 0; i < group.getChildCount(); i++) {
            clipper.invoke(group.getChildAt(i));
        }
    }

    /**
     * Adds a child of a group; it is cut to the group's visible rect only when the group clips its
     * children.
     */
    public static void visitChild(View child, List<RenderingListItem> list, Rect clip, boolean parentClipChildren,
                                  ViewPredicate predicate) {
        // parentClipChildren becomes clipToBounds, so the child of a non-clipping group keeps its
        // full rect.
        fillRenderingList(child, list, clip, parentClipChildren, predicate);
    }

    /**
     * A view draws something when it is VISIBLE and not fully transparent.
     */
    public static boolean isVisible(View view) {
        // Alpha of exactly 0 counts as invisible, and any positive alpha counts as visible.
        // INVISIBLE and GONE both fail the first test.
        return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0.0F;
    }

    /**
     * The drawables the view paints: background, image content of an ImageView, compound drawables
     * of a TextView and foreground, in drawing order.
     */
    public static Iterable<DrawableState> getDrawables(View view) {
        List<DrawableState> drawables = new ArrayList<>();
        Drawable background = view.getBackground();
        if (background != null) {
            drawables.add(new DrawableState(background, false));
        }
        if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            if (image != null) {
                // Only the image content is flagged true. Every other drawable passes false.
                drawables.add(new DrawableState(image, true));
            }
        }
        if (view instanceof TextView) {
            // getCompoundDrawables() always has four entries (left, top, right, bottom), with null
            // for unset sides.
            for (Drawable compound : ((TextView) view).getCompoundDrawables()) {
                if (compound != null) {
                    drawables.add(new DrawableState(compound, false));
                }
            }
        }
        // View.getForeground() exists from API 23. Older versions report no foreground.
        if (Build.VERSION.SDK_INT >= 23) {
            Drawable foreground = view.getForeground();
            if (foreground != null) {
                drawables.add(new DrawableState(foreground, false));
            }
        }
        return drawables;
    }

    /**
     * Splits a drawable into the leaves that actually paint: a state list or other container gives
     * its current drawable, an inset drawable its inner one, a layer drawable each of its layers
     * with the layer's gravity. A button keeps its layers together, so its shape and frame are
     * drawn as one.
     */
    public static Iterable<ExtractedDrawable> simplify(Drawable drawable, boolean isButton) {
        List<ExtractedDrawable> result = new ArrayList<>();
        // Starts with no gravity. Layers that set their own gravity pass it down to their leaves.
        collectLeaves(drawable, null, isButton, result);
        return result;
    }

    private static void collectLeaves(Drawable drawable, Integer gravity, boolean isButton,
                                      List<ExtractedDrawable> result) {
        if (drawable == null) {
            return;
        }
        if (drawable instanceof DrawableContainer) {
            // Only the state shown now is kept. A container with nothing selected adds nothing,
            // through the null check above.
            collectLeaves(drawable.getCurrent(), gravity, isButton, result);
        } else if (drawable instanceof InsetDrawable && Build.VERSION.SDK_INT >= 19) {
            collectLeaves(((InsetDrawable) drawable).getDrawable(), gravity, isButton, result);
        } else if (drawable instanceof LayerDrawable && !isButton) {
            LayerDrawable layers = (LayerDrawable) drawable;
            for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                // A layer without its own gravity inherits the enclosing one. A nested layer's own
                // gravity overrides it.
                Integer layerGravity = gravity;
                // getLayerGravity() exists from API 23. Earlier versions keep the inherited
                // gravity.
                if (Build.VERSION.SDK_INT >= 23 && layers.getLayerGravity(i) != Gravity.NO_GRAVITY) {
                    layerGravity = layers.getLayerGravity(i);
                }
                collectLeaves(layers.getDrawable(i), layerGravity, isButton, result);
            }
        } else {
            result.add(new ExtractedDrawable(drawable, gravity, false));
        }
    }

    /**
     * A system icon that stands for the content of a view drawn as a box (web page, map, video,
     * picker...), or null when the view kind has none. The icon is a fresh mutable copy, so it can
     * be tinted.
     */
    public static Drawable getPlaceholderIcon(View view) {
        int icon;
        // MapView and AdView are matched by simple name, so any class whose name contains those
        // words matches, whatever its package.
        String simpleName = view.getClass().getSimpleName();
        // The first matching branch wins, so order matters. VideoView is a SurfaceView, and
        // RatingBar is a ProgressBar, so RatingBar must be tested first.
        if (view instanceof WebView) {
            icon = android.R.drawable.ic_menu_view;
        } else if (simpleName.contains("MapView")) {
            icon = android.R.drawable.ic_menu_mapmode;
        } else if (simpleName.contains("AdView")) {
            icon = android.R.drawable.ic_menu_gallery;
        } else if (view instanceof VideoView || view instanceof SurfaceView || view instanceof TextureView) {
            icon = android.R.drawable.ic_media_play;
        } else if (view instanceof DatePicker || view instanceof CalendarView) {
            icon = android.R.drawable.ic_menu_today;
        } else if (view instanceof TimePicker) {
            icon = android.R.drawable.ic_menu_recent_history;
        } else if (view instanceof RatingBar) {
            icon = android.R.drawable.btn_star;
        } else if (view instanceof ProgressBar) {
            icon = android.R.drawable.ic_popup_sync;
        } else if (view instanceof Switch) {
            icon = android.R.drawable.checkbox_on_background;
        } else if (view instanceof ImageView) {
            Drawable image = ((ImageView) view).getDrawable();
            // The view's own image is copied through its constant state, so tinting the copy
            // leaves the view's drawable alone. An image without a constant state gives null.
            return image != null && image.getConstantState() != null
                    ? image.getConstantState().newDrawable().mutate() : null;
        } else {
            return null;
        }
        try {
            // The null theme loads the icon unthemed.
            Drawable drawable = view.getContext().getResources().getDrawable(icon, null);
            // mutate() gives this copy its own state, so tinting it does not change other users of
            // the same resource.
            return drawable != null ? drawable.mutate() : null;
        } catch (Exception e) {
            // Any failure to load the icon gives no icon instead of an exception.
            return null;
        }
    }
}
