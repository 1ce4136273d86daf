package app.overlay.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Space;

import app.overlay.clip.ViewDrawables;
import app.view.visibility.RenderingListItem;
import app.view.visibility.ViewPredicate;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;

import recording.sdk.BuildConfig;

/**
 * Blueprint rendering: each window root becomes a flat blueprint-blue area and every view on it a
 * white outline. The icon variant also puts a placeholder icon in the middle of each view that
 * shows a picture, a map, a web page or the like.
 */
public final class BlueprintScreenshotHandler extends ViewRootCapturer {

    /**
     * Background of every root.
     */
    public static final int BACKGROUND_COLOR = 0xFF1A3A6B;

    /**
     * Colour of outlines and icons.
     */
    public static final int LINE_COLOR = 0xFFFFFFFF;

    /**
     * Fixed at construction; when false, views get only outlines and no placeholder icon.
     */
    public final boolean withIcons;

    /**
     * The paint is built once on first use and shared by every draw of this handler.
     */
    public final Lazy<Paint> strokePaint = LazyKt.lazy(StrokePaintFactory.INSTANCE);

    public BlueprintScreenshotHandler(boolean withIcons) {
        this.withIcons = withIcons;
    }

    @Override
    public void drawRootRenderables(Bitmap bitmap, Canvas canvas, int rootIndex, List<RenderingListItem> renderingList) {
        Paint paint = strokePaint.getValue();
        // The colour is set on every call, so outlines are white whatever the paint held before.
        paint.setColor(LINE_COLOR);
        int index = 0;
        for (RenderingListItem item : renderingList) {
            if (index == 0) {
                // The first item is the root: it is filled flat
                canvas.save();
                // drawColor fills the whole clip. Clipping first limits the fill to the root's
                // visible rect, and restore lifts the clip for the outlines.
                canvas.clipRect(item.visibleRect);
                canvas.drawColor(BACKGROUND_COLOR);
                canvas.restore();
            } else {
                // Outlines come after the root fill in list order, so they sit on top of the
                // background.
                canvas.drawRect(item.visibleRect, paint);
                if (withIcons) {
                    drawIcon(canvas, item);
                }
            }
            index++;
        }
    }

    private void drawIcon(Canvas canvas, RenderingListItem item) {
        Rect visibleRect = item.visibleRect;
        float iconSize = BuildConfig.iconSize;
        // Views smaller than the icon on either side get no icon, so an icon never spills past its
        // view.
        if (visibleRect.width() < iconSize || visibleRect.height() < iconSize) {
            return;
        }
        Drawable icon = ViewDrawables.getPlaceholderIcon(item.view);
        if (icon == null) {
            return;
        }
        Rect iconRect = new Rect();
        // Truncates, so an icon size of 24.7 gives a 24-pixel icon.
        int size = (int) iconSize;
        // Centres a size×size rect in the view. For example, size 24 in (0,0,100,60) gives
        // (38,18,62,42).
        Gravity.apply(Gravity.CENTER, size, size, visibleRect, iconRect);
        icon.setBounds(iconRect);
        icon.setTint(LINE_COLOR);
        icon.draw(canvas);
    }

    /**
     * Spaces are left out; no view is cut short, so every level of the tree gets its outline.
     */
    @Override
    public ViewPredicate getConditions() {
        return new ViewPredicate() {
            @Override
            public boolean isIgnored(View view) {
                // A Space draws nothing, so it gets no outline.
                return view instanceof Space;
            }

            @Override
            public boolean isMasked(View view) {
                // Nothing is masked, so every level of the tree is kept.
                return false;
            }
        };
    }
}
