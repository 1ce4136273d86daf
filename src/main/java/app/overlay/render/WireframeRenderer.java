/*
 * Draws a simplified wireframe of a captured view hierarchy onto a canvas. drawRootRenderables
 * walks one root's rendering list: the first item adds only its background, views that
 * isMaskedView accepts become an outlined box with an optional placeholder icon, and other views
 * get their drawables placed and handed to ViewAlphaDrawer, then a rounded bar for each visible
 * line of TextView text. Placement follows ImageView scale types, TextView compound drawables and
 * gravity, measured against each item's viewRect and visibleRect. getConditions gives the same
 * masking test to the collecting side and reports Space views as ignored. The lazily built stroke
 * paint is shared by all masked views and recolored for each one.
 */
package app.overlay.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Space;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import androidx.core.graphics.ColorUtils;

import recording.sdk.BuildConfig;
import app.graphics.GraphicsUtils;
import app.overlay.LayoutHelper;
import app.overlay.LineBoundsFunction;
import app.overlay.ScaleFitModes;
import app.overlay.clip.ViewDrawables;
import app.view.visibility.CompoundDrawableMetrics;
import app.view.visibility.DrawableState;
import app.view.visibility.ExtractedDrawable;
import app.view.visibility.RenderingListItem;
import app.view.visibility.ViewPredicate;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.math.MathKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;

public final class WireframeRenderer extends ViewRootCapturer {
    /**
     * Created on first use from StrokePaintFactory and then reused, and its color is overwritten
     * for each masked view, so the last color set carries into the next draw.
     */
    public final Lazy<Paint> strokePaint = LazyKt.lazy(StrokePaintFactory.INSTANCE);

    /**
     * Draws every item of one root's rendering list onto canvas in list order, so later items
     * paint over earlier ones, and bitmap is only read, to sample the color under masked views.
     */
    @Override
    public void drawRootRenderables(Bitmap bitmap, Canvas canvas, int rootIndex, List<RenderingListItem> renderingList) {
        // index lets the first item be told apart, and nextIndex is taken before the branches and
        // stored once the item is drawn.
        int index = 0;
        for (RenderingListItem item : renderingList) {
            int nextIndex = index + 1;
            // A negative index can only come from int overflow past Integer.MAX_VALUE items, which
            // the Kotlin helper reports by throwing, so the throw null after it is never reached.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            if (index == 0) {
                // The first item is the root: only its background is drawn
                Drawable background = item.view.getBackground();
                if (background != null) {
                    // Background bounds are relative to the view, so the canvas is moved to the
                    // visible rect's top-left for the draw and then restored so that later items
                    // are not shifted.
                    canvas.save();
                    Rect visibleRect = item.visibleRect;
                    canvas.translate(visibleRect.left, visibleRect.top);
                    background.draw(canvas);
                    canvas.restore();
                }
            } else if (isMaskedView(item.view)) {
                // A masked view is never drawn from its own content: the outline of its visible
                // rect is stroked and a placeholder icon may be centered in it.
                Rect visibleRect = item.visibleRect;
                Integer sampledColor = GraphicsUtils.sampleColor(bitmap, visibleRect, 3, 5);
                int color;
                // The sampled color, or white when sampling returns null, sets the contrast: a
                // luminance above 0.5 picks black and anything else picks white. Example: a
                // near-white sample gives black strokes, and a dark navy sample gives white ones.
                if (ColorUtils.calculateLuminance(sampledColor != null ? sampledColor.intValue() : Color.WHITE) > 0.5) {
                    color = Color.BLACK;
                } else {
                    color = Color.WHITE;
                }
                // The shared stroke paint keeps this color after the draw.
                Paint paint = this.strokePaint.getValue();
                paint.setColor(color);
                canvas.drawRect(visibleRect, paint);
                float iconSize = BuildConfig.iconSize;
                // The icon is drawn only when both sides of the visible rect are at least
                // iconSize, so a rect 40 wide with iconSize 48 gets just the outline.
                if (!(visibleRect.width() < iconSize) && !(visibleRect.height() < iconSize)) {
                    Rect iconRect = new Rect();
                    int size = (int) iconSize;
                    // Centers a square of iconSize, truncated to int, inside the visible rect and
                    // writes it into iconRect.
                    Gravity.apply(Gravity.CENTER, size, size, visibleRect, iconRect);
                    Drawable icon = ViewDrawables.getPlaceholderIcon(item.view);
                    // A view with no placeholder icon keeps only the outline, and the icon is
                    // tinted with the same contrast color.
                    if (icon != null) {
                        icon.setBounds(iconRect);
                        icon.setTint(color);
                        icon.draw(canvas);
                    }
                }
            } else {
                // Other views are rebuilt from their drawables and then, for a TextView, from bars
                // that stand in for the text lines.
                View view = item.view;
                // Each DrawableState is simplified into ExtractedDrawable entries, with the Button
                // flag passed in, and every entry takes the state's isImageContent flag, which
                // later selects ImageView placement.
                Iterable drawableStates = ViewDrawables.getDrawables(view);
                ArrayList groups = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(drawableStates, 10));
                for (DrawableState state : (Iterable<DrawableState>) drawableStates) {
                    Iterable simplified = ViewDrawables.simplify(state.drawable, view instanceof Button);
                    Iterator simplifiedIterator = simplified.iterator();
                    while (simplifiedIterator.hasNext()) {
                        ((ExtractedDrawable) simplifiedIterator.next()).isImageContent = state.isImageContent;
                    }
                    groups.add(simplified);
                }
                // Flattens the per-state groups into one ordered list, copying a Collection all at
                // once and walking any other Iterable element by element.
                ArrayList drawables = new ArrayList<>();
                for (Iterable group : (ArrayList<Iterable>) groups) {
                    if (group instanceof Collection) {
                        drawables.addAll((Collection) group);
                        continue;
                    }
                    for (Object element : group) {
                        drawables.add(element);
                    }
                }
                // Pairs each drawable with the screen rect it should occupy, or with null when no
                // part of it is visible, keeping list order for drawing.
                ArrayList drawableRects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(drawables, 10));
                for (ExtractedDrawable extracted : (ArrayList<ExtractedDrawable>) drawables) {
                    View itemView = item.view;
                    Rect drawableRect;
                    // Only an ImageView's image content follows its scale type, and any other
                    // drawable on an ImageView takes the generic path below.
                    if (itemView instanceof ImageView && extracted.isImageContent) {
                        int intrinsicWidth = extracted.drawable.getIntrinsicWidth();
                        int intrinsicHeight = extracted.drawable.getIntrinsicHeight();
                        Rect viewRect = item.viewRect;
                        Rect visibleViewRect = item.visibleRect;
                        ImageView imageView = (ImageView) item.view;
                        ImageView.ScaleType scaleType = imageView.getScaleType();
                        Matrix imageMatrix = imageView.getImageMatrix();
                        // width and height are the padded content area of the full view rect, the
                        // space into which ImageView scales its image.
                        int width = viewRect.width() - imageView.getPaddingLeft() - imageView.getPaddingRight();
                        int height = viewRect.height() - imageView.getPaddingTop() - imageView.getPaddingBottom();
                        boolean fitsView = false;
                        // fitsView is true when each intrinsic dimension is either unknown
                        // (negative) or equal to the content size, so no scaling or offset is
                        // needed.
                        if ((intrinsicWidth < 0 || width == intrinsicWidth) && (intrinsicHeight < 0 || height == intrinsicHeight)) {
                            fitsView = true;
                        }
                        Rect imageRect;
                        // Without a positive intrinsic size, or with FIT_XY, the image fills the
                        // whole content area and no matrix is applied.
                        if (intrinsicWidth <= 0 || intrinsicHeight <= 0 || ImageView.ScaleType.FIT_XY == scaleType) {
                            imageRect = new Rect(0, 0, width, height);
                        } else {
                            imageRect = new Rect(0, 0, intrinsicWidth, intrinsicHeight);
                            RectF source = new RectF();
                            RectF destination = new RectF();
                            // For MATRIX the view's own image matrix is used as it is, and an
                            // identity matrix is dropped so the rect passes through unchanged.
                            if (ImageView.ScaleType.MATRIX == scaleType) {
                                if (imageMatrix.isIdentity()) {
                                    imageMatrix = null;
                                }
                            } else if (fitsView) {
                                imageMatrix = null;
                            } else if (ImageView.ScaleType.CENTER == scaleType) {
                                // CENTER keeps the image unscaled and centers it. Example: a 40x40
                                // image in a 100x100 area is translated by 30,30.
                                imageMatrix.setTranslate(MathKt.roundToInt((width - intrinsicWidth) * 0.5F),
                                        MathKt.roundToInt((height - intrinsicHeight) * 0.5F));
                            } else {
                                float dx = 0.0F;
                                if (ImageView.ScaleType.CENTER_CROP == scaleType) {
                                    float scale;
                                    float dy;
                                    // Compares aspect ratios by cross-multiplying: a wider image
                                    // scales to the height and is centered across, and any other
                                    // image scales to the width and is centered down. Example: a
                                    // 100x100 image in a 200x100 area compares 10000 with 20000,
                                    // so scale is 2 and dy is (100-200)*0.5 = -50, and the mapped
                                    // rect becomes 0,-50 to 200,150.
                                    if (intrinsicWidth * height > width * intrinsicHeight) {
                                        scale = (float) height / intrinsicHeight;
                                        dx = (width - intrinsicWidth * scale) * 0.5F;
                                        dy = 0.0F;
                                    } else {
                                        scale = (float) width / intrinsicWidth;
                                        dy = (height - intrinsicHeight * scale) * 0.5F;
                                    }
                                    imageMatrix.setScale(scale, scale);
                                    imageMatrix.postTranslate(MathKt.roundToInt(dx), MathKt.roundToInt(dy));
                                } else {
                                    if (ImageView.ScaleType.CENTER_INSIDE == scaleType) {
                                        float scale;
                                        // CENTER_INSIDE only ever shrinks: an image that already
                                        // fits keeps scale 1, and otherwise the smaller ratio is
                                        // used. Example: a 400x100 image in 200x100 gives scale
                                        // 0.5, offsetX 0 and offsetY 25.
                                        if (intrinsicWidth <= width && intrinsicHeight <= height) {
                                            scale = 1.0F;
                                        } else {
                                            scale = Math.min((float) width / intrinsicWidth, (float) height / intrinsicHeight);
                                        }
                                        float offsetX = MathKt.roundToInt((width - intrinsicWidth * scale) * 0.5F);
                                        float offsetY = MathKt.roundToInt((height - intrinsicHeight * scale) * 0.5F);
                                        imageMatrix.setScale(scale, scale);
                                        imageMatrix.postTranslate(offsetX, offsetY);
                                    } else {
                                        // The scale types that reach this point are FIT_START,
                                        // FIT_CENTER and FIT_END, and each maps the intrinsic rect
                                        // onto the content area with setRectToRect.
                                        source.set(0.0F, 0.0F, intrinsicWidth, intrinsicHeight);
                                        destination.set(0.0F, 0.0F, width, height);
                                        Matrix.ScaleToFit[] scaleToFit = ScaleFitModes.scaleModes;
                                        int fitIndex;
                                        switch (scaleType) {
                                            case MATRIX:
                                                fitIndex = 0;
                                                break;
                                            case FIT_XY:
                                                fitIndex = 1;
                                                break;
                                            case FIT_START:
                                                fitIndex = 2;
                                                break;
                                            case FIT_CENTER:
                                                fitIndex = 3;
                                                break;
                                            case FIT_END:
                                                fitIndex = 4;
                                                break;
                                            case CENTER:
                                                fitIndex = 5;
                                                break;
                                            case CENTER_CROP:
                                                fitIndex = 6;
                                                break;
                                            case CENTER_INSIDE:
                                                fitIndex = 7;
                                                break;
                                            default:
                                                throw new NoWhenBranchMatchedException();
                                        }
                                        // fitIndex minus one indexes ScaleFitModes.scaleModes, so
                                        // FIT_START, FIT_CENTER and FIT_END read entries 1, 2 and
                                        // 3.
                                        imageMatrix.setRectToRect(source, destination, scaleToFit[fitIndex - 1]);
                                    }
                                }
                            }
                            // The intrinsic rect is transformed as floats and rounded back into
                            // imageRect, and when the matrix was dropped it is only rounded.
                            RectF mapped = GraphicsUtils.toRectF(imageRect);
                            if (imageMatrix != null) {
                                imageMatrix.mapRect(mapped);
                            }
                            mapped.round(imageRect);
                        }
                        // The rect is relative to the padded content area, so the padding and then
                        // the view's left and top move it into the same coordinates as the view
                        // rect.
                        imageRect.offset(imageView.getPaddingLeft(), imageView.getPaddingTop());
                        imageRect.offset(viewRect.left, viewRect.top);
                        // The placed image is then limited to the visible rect through
                        // GraphicsUtils.intersection.
                        drawableRect = GraphicsUtils.intersection(imageRect, visibleViewRect);
                    } else {
                        Rect viewRect = item.viewRect;
                        CompoundDrawableMetrics metrics = null;
                        // For a TextView with compound drawables, the container shrinks to the
                        // strip that holds them.
                        if (itemView instanceof TextView) {
                            Rect contentRect = new Rect(viewRect);
                            TextView textView = (TextView) itemView;
                            GraphicsUtils.inset(contentRect, textView.getPaddingLeft(), textView.getPaddingTop(),
                                    textView.getPaddingRight(), textView.getPaddingBottom());
                            Drawable[] compoundDrawables = textView.getCompoundDrawables();
                            int length = compoundDrawables.length;
                            // Side of the first compound drawable: 0 left, 1 top, 2 right, 3 bottom, -1 none
                            int side = -1;
                            int position = 0;
                            // Stops at the first non-null entry in left, top, right, bottom order,
                            // so when a view has both a left and a right drawable only the left
                            // strip is used.
                            while (true) {
                                if (position >= length) {
                                    break;
                                } else if (compoundDrawables[position] != null) {
                                    side = position;
                                    break;
                                } else {
                                    position++;
                                }
                            }
                            // Each case keeps the padded rect but cuts it at the compound padding
                            // on that side. Example: view left 0, padding left 8 and compound
                            // padding left 40 give a strip from 8 to 40.
                            if (side == 0) {
                                contentRect.right = viewRect.left + textView.getCompoundPaddingLeft();
                            } else if (side == 1) {
                                contentRect.bottom = viewRect.top + textView.getCompoundPaddingTop();
                            } else if (side == 2) {
                                contentRect.left = viewRect.right - textView.getCompoundPaddingRight();
                            } else if (side == 3) {
                                contentRect.top = viewRect.bottom - textView.getCompoundPaddingBottom();
                            }
                            // Metrics exist only when a side was found, and they carry the text
                            // gravity, which then places every drawable of this TextView inside
                            // the strip.
                            if (side >= 0 && side <= 3) {
                                metrics = new CompoundDrawableMetrics(textView.getGravity(), contentRect);
                            }
                        }
                        Integer drawableGravity = extracted.gravity;
                        // With neither metrics nor a drawable gravity, the drawable is taken to
                        // cover the whole visible rect.
                        if (metrics == null && drawableGravity == null) {
                            drawableRect = item.visibleRect;
                        } else {
                            Rect container;
                            // The container falls back to the full view rect when there are no
                            // metrics or their bounds are null.
                            if (metrics == null || (container = metrics.bounds) == null) {
                                container = item.viewRect;
                            }
                            Rect visibleRect = item.visibleRect;
                            // The size comes from the drawable's current bounds rather than its
                            // intrinsic size, and the metrics gravity takes priority over the
                            // drawable's own gravity.
                            int width = extracted.drawable.getBounds().width();
                            int height = extracted.drawable.getBounds().height();
                            int gravity;
                            if (metrics != null) {
                                gravity = metrics.gravity;
                            } else {
                                gravity = drawableGravity;
                            }
                            Rect gravityRect = new Rect();
                            // Positions a box of that width and height in the container by gravity
                            // and writes it into gravityRect.
                            Gravity.apply(gravity, width, height, container, gravityRect);
                            // A drawable outside the visible rect gets a null rect, and
                            // ViewAlphaDrawer receives it in that state.
                            drawableRect = !gravityRect.intersect(visibleRect) ? null : gravityRect;
                        }
                    }
                    // A null rect stays in its pair and is not dropped.
                    drawableRects.add(new kotlin.Pair(extracted.drawable, drawableRect));
                }
                // One ViewAlphaDrawer, bound to this item and canvas, receives each drawable with
                // its rect, which may be null, in extraction order.
                ViewAlphaDrawer drawOperation = new ViewAlphaDrawer(item, canvas);
                for (kotlin.Pair pair : (ArrayList<kotlin.Pair>) drawableRects) {
                    drawOperation.invoke((Drawable) pair.getFirst(), (Rect) pair.getSecond());
                }
                View textCandidate = item.view;
                // Text is drawn after the drawables, so the bars sit on top of them, and empty
                // text draws nothing.
                if (textCandidate instanceof TextView) {
                    CharSequence text = ((TextView) textCandidate).getText();
                    if (text.length() > 0) {
                        TextView textView = (TextView) item.view;
                        // The text is laid out and placed in the whole view, as it is shown, and
                        // its bars are then clipped to the visible part.
                        Rect viewRect = item.viewRect;
                        Rect contentRect = new Rect(viewRect);
                        // Compound padding includes the normal padding plus any compound drawable
                        // area, so contentRect is the box the text is laid out in, and its width
                        // becomes the layout width.
                        GraphicsUtils.inset(contentRect, textView.getCompoundPaddingLeft(), textView.getCompoundPaddingTop(),
                                textView.getCompoundPaddingRight(), textView.getCompoundPaddingBottom());
                        int width = contentRect.width();
                        TransformationMethod transformationMethod = textView.getTransformationMethod();
                        CharSequence transformed;
                        // The transformed text, such as masked password characters, is what the
                        // view shows, and the raw text is used when there is no transformation
                        // method or it returns null.
                        if (transformationMethod == null
                                || (transformed = transformationMethod.getTransformation(textView.getText(), textView))
                                == null) {
                            transformed = textView.getText();
                        }
                        TextPaint paint = textView.getPaint();
                        Layout.Alignment alignment = null;
                        // Reads TextView's non-public getLayoutAlignment by reflection so that the
                        // layout uses the view's own alignment, and any exception leaves alignment
                        // null.
                        try {
                            Class[] parameterTypes = new Class[0];
                            Object[] arguments = new Object[0];
                            Method getLayoutAlignment = TextView.class
                                    .getDeclaredMethod("getLayoutAlignment", Arrays.copyOf(parameterTypes, 0));
                            getLayoutAlignment.setAccessible(true);
                            alignment = (Layout.Alignment) Layout.Alignment.class
                                    .cast(getLayoutAlignment.invoke(textView, Arrays.copyOf(arguments, 0)));
                        } catch (Exception e) {
                            // Hidden API not reachable; alignment is derived from gravity below
                        }
                        if (alignment == null) {
                            // Gravity is matched by exact value, so a combined value such as left
                            // with top matches none of the horizontal cases and falls to
                            // ALIGN_NORMAL, while exactly CENTER gives ALIGN_CENTER.
                            int gravity = textView.getGravity();
                            if (gravity == Gravity.CENTER_HORIZONTAL) {
                                alignment = Layout.Alignment.ALIGN_CENTER;
                            } else if (gravity == Gravity.LEFT || gravity == Gravity.START) {
                                alignment = Layout.Alignment.ALIGN_NORMAL;
                            } else if (gravity == Gravity.RIGHT || gravity == Gravity.END) {
                                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                            } else if (gravity != Gravity.CENTER) {
                                alignment = Layout.Alignment.ALIGN_NORMAL;
                            } else {
                                alignment = Layout.Alignment.ALIGN_CENTER;
                            }
                        }
                        boolean isRtl;
                        // Layout direction sets the fallback for first-strong detection below.
                        if (textView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                            isRtl = true;
                        } else {
                            isRtl = false;
                        }
                        TextDirectionHeuristic heuristic;
                        // Maps the View text direction constants: 1 is first strong following
                        // layout direction, 2 is any RTL, 3 LTR, 4 RTL, 5 locale, and 6 and 7 are
                        // first strong with a fixed default, while any other value, inherit
                        // included, follows layout direction.
                        switch (textView.getTextDirection()) {
                            case 1:
                                if (isRtl) {
                                    heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                                    break;
                                }
                                heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                                break;
                            case 2:
                                heuristic = TextDirectionHeuristics.ANYRTL_LTR;
                                break;
                            case 3:
                                heuristic = TextDirectionHeuristics.LTR;
                                break;
                            case 4:
                                heuristic = TextDirectionHeuristics.RTL;
                                break;
                            case 5:
                                heuristic = TextDirectionHeuristics.LOCALE;
                                break;
                            case 6:
                                heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                                break;
                            case 7:
                                heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                                break;
                            default:
                                if (isRtl) {
                                    heuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                                    break;
                                }
                                heuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                                break;
                        }
                        // Line spacing, max lines and ellipsizing are copied so that the line
                        // count and line widths match what the view shows.
                        float lineSpacingMultiplier = textView.getLineSpacingMultiplier();
                        float lineSpacingExtra = textView.getLineSpacingExtra();
                        int maxLines = textView.getMaxLines();
                        TextUtils.TruncateAt ellipsize = textView.getEllipsize();
                        StaticLayout layout;
                        // StaticLayout.Builder exists from API 23, and include padding is off in
                        // both branches.
                        if (Build.VERSION.SDK_INT >= 23) {
                            StaticLayout.Builder builder = StaticLayout.Builder.obtain(transformed, 0,
                                    transformed.length(), paint, width).setAlignment(alignment)
                                    .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier).setIncludePad(false)
                                    .setMaxLines(maxLines).setEllipsize(ellipsize)
                                    .setTextDirection(TextDirectionHeuristics.LTR);
                            // The heuristic chosen above replaces the LTR direction set in the
                            // chain.
                            if (heuristic != null) {
                                builder.setTextDirection(heuristic);
                            }
                            layout = builder.build();
                        } else {
                            // The older constructor takes no text direction and uses width as the
                            // ellipsized width.
                            layout = new StaticLayout(transformed, 0, transformed.length(), paint, width,
                                    alignment, lineSpacingMultiplier, lineSpacingExtra, false, ellipsize, width);
                        }
                        // Bounds of every laid-out line
                        IntRange lineRange = RangesKt.until(0, layout.getLineCount());
                        Sequence lineSequence = CollectionsKt.asSequence(lineRange);
                        // LineBoundsFunction turns each line index of this layout into a Rect
                        // relative to the layout, and the sequence is evaluated lazily while it is
                        // copied into lineRects.
                        LineBoundsFunction lineBounds = new LineBoundsFunction(layout);
                        Sequence boundsSequence = SequencesKt.map(lineSequence, lineBounds);
                        ArrayList lineRects = new ArrayList<>();
                        Iterator lineIterator = boundsSequence.iterator();
                        while (lineIterator.hasNext()) {
                            lineRects.add(lineIterator.next());
                        }
                        List lines = CollectionsKt.toList(lineRects);
                        // A layout with no lines draws nothing.
                        if (!lines.isEmpty()) {
                            ArrayList roundRects;
                            // A single line is placed on its own by the text gravity within
                            // contentRect using only the line's size, so gravity alone sets where
                            // it lands.
                            if (lines.size() == 1) {
                                int gravity = textView.getGravity();
                                ArrayList placedRects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
                                for (Rect lineRect : (List<Rect>) lines) {
                                    Rect placed = new Rect();
                                    Gravity.apply(gravity, lineRect.width(), lineRect.height(), contentRect, placed);
                                    placedRects.add(placed);
                                }
                                ArrayList clippedRects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(placedRects, 10));
                                for (Rect placed : (ArrayList<Rect>) placedRects) {
                                    // intersect trims the rect in place and returns false when
                                    // there is no overlap, and the second test runs only after the
                                    // first succeeds, so each kept rect lies inside both
                                    // contentRect and the visible rect.
                                    if (placed.intersect(contentRect) && placed.intersect(item.visibleRect)) {
                                        clippedRects.add(placed);
                                    }
                                }
                                roundRects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(clippedRects, 10));
                                for (Rect clipped : (ArrayList<Rect>) clippedRects) {
                                    roundRects.add(GraphicsUtils.toRectF(clipped));
                                }
                            } else {
                                int gravity = textView.getGravity();
                                // Several lines are treated as one block that bounds them all, so
                                // lines aligned within the layout keep their places. The block is
                                // placed by gravity, then every line is shifted by the same offset.
                                Rect textBounds = new Rect((Rect) CollectionsKt.first(lines));
                                // The union grows the copy of the first line until it covers every
                                // line, and the first line itself is left unchanged here.
                                for (Rect lineRect : (List<Rect>) lines) {
                                    textBounds.union(lineRect);
                                }
                                Rect placed = new Rect();
                                // Places a box of the block's size by gravity inside contentRect.
                                Gravity.apply(gravity, textBounds.width(), textBounds.height(), contentRect, placed);
                                // The offset moves the block's origin onto the placed origin.
                                // Example: block left 0 and placed left 40 give offsetX 40. This
                                // is applied to line rects that are relative to the layout.
                                int offsetX = placed.left - textBounds.left;
                                int offsetY = placed.top - textBounds.top;
                                ArrayList offsetRects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(lines, 10));
                                for (Rect lineRect : (List<Rect>) lines) {
                                    // Offsetting changes the line Rects held in lines in place,
                                    // and offsetRects holds those same objects.
                                    lineRect.offset(offsetX, offsetY);
                                    offsetRects.add(lineRect);
                                }
                                ArrayList clippedRects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(offsetRects, 10));
                                for (Rect lineRect : (ArrayList<Rect>) offsetRects) {
                                    // Each line is clipped to the visible content, and a line lying
                                    // fully outside it is dropped.
                                    if (lineRect.intersect(contentRect) && lineRect.intersect(item.visibleRect)) {
                                        clippedRects.add(lineRect);
                                    }
                                }
                                roundRects = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(clippedRects, 10));
                                for (Rect lineRect : (ArrayList<Rect>) clippedRects) {
                                    roundRects.add(GraphicsUtils.toRectF(lineRect));
                                }
                            }
                            // Each kept line becomes a rounded bar in the view's current text
                            // color, drawn with the shared text paint and the BuildConfig corner
                            // radius, and the paint's color is set again for every bar.
                            for (RectF lineRect : (ArrayList<RectF>) roundRects) {
                                float cornerRadius = BuildConfig.cornerRadius;
                                Paint linePaint = (Paint) LayoutHelper.textPaint.getValue();
                                linePaint.setColor(textView.getCurrentTextColor());
                                canvas.drawRoundRect(lineRect, cornerRadius, cornerRadius, linePaint);
                            }
                        }
                    }
                }
            }
            // Advances the counter after every item, whichever branch ran.
            index = nextIndex;
        }
    }

    /**
     * Exposes the rules used when views are collected: Space views are reported as ignored, and
     * masking uses the same isMaskedView test as drawing, so collection and drawing agree.
     */
    @Override
    public ViewPredicate getConditions() {
        return new ViewPredicate() {
            @Override
            public boolean isIgnored(View view) {
                return view instanceof Space;
            }

            @Override
            public boolean isMasked(View view) {
                return WireframeRenderer.this.isMaskedView(view);
            }
        };
    }

    /**
     * Returns true for the listed platform widget types and their subclasses, for classes whose
     * simple name contains AdView or MapView under case-sensitive matching, and for the Material
     * FloatingActionButton, and any Throwable during the checks counts as not masked.
     */
    public final boolean isMaskedView(View view) {
        try {
            if (view instanceof WebView) {
                return true;
            }
            if (view instanceof Switch) {
                return true;
            }
            if (view instanceof DatePicker) {
                return true;
            }
            if (view instanceof TimePicker) {
                return true;
            }
            if (view instanceof ProgressBar) {
                return true;
            }
            if (view instanceof VideoView) {
                return true;
            }
            if (view instanceof TextureView) {
                return true;
            }
            if (view instanceof SurfaceView) {
                return true;
            }
            if (view instanceof CalendarView) {
                return true;
            }
            if (view instanceof RatingBar) {
                return true;
            }
            String simpleName = view.getClass().getSimpleName();
            if (StringsKt.contains(simpleName, "AdView", false)) {
                return true;
            }
            if (StringsKt.contains(simpleName, "MapView", false)) {
                return true;
            }
            // Any view that passes none of the checks above is reported as not masked.
            if (!(view instanceof FloatingActionButton)) {
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
