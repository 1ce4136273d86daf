/*
 * Finds the screen areas to mask in a view tree and works out a capped recording size.
 * collectMaskRects walks the tree depth-first through collectRects, which fills one shared
 * insertion-ordered map with a rect for each masked view and an entry for each rect reported by an
 * unmasked WebView; the filled map is then copied. getMaxVideoSize builds a VideoSize from the
 * current orientation, the monitored screen size and getMaxVideoHeight, and logs it. maskColor is
 * read by the lazy maskPaint initializer, so it must be set before the paint is first used.
 */
package app.sensitive.view;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.activity.tracking.ActivityMonitor;
import app.overlay.Logger;
import app.overlay.RectangleFetcher;
import app.overlay.clip.ViewDrawables;
import app.util.Strings;

import com.smartlook.sdk.smartlook.R;
import com.smartlook.sdk.smartlook.util.annotations.LogAspect;


import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

import app.di.ServiceLocator;

public final class SensitiveViewScanner {

    public static final SensitiveViewScanner INSTANCE;

    /**
     * Created by PaintFactory on first access and cached after that, so its color is whatever
     * maskColor held at that moment.
     */
    public static final Lazy<Paint> maskPaint;

    // Color painted over sensitive areas
    public static int maskColor;

    static {
        INSTANCE = null;

        maskPaint = LazyKt.lazy(PaintFactory.INSTANCE);

        maskColor = Color.BLACK;
    }

    /**
     * Entry point for a scan. The lists are the same ones collectRects checks, and keys come in
     * the depth-first order in which they were found. The type of the copy depends on its size:
     * zero entries give the shared empty map, one entry gives a singleton map, and more give a
     * fresh LinkedHashMap that keeps the traversal order.
     */
    public static final Map<ViewMapKey, Rect> collectMaskRects(ViewGroup rootView,
                                                               List<? extends WeakReference<View>> blacklistedViews,
                                                               List<? extends WeakReference<View>>
                                                                       whitelistedViews,
                                                               List<? extends Class<?>> blacklistedClasses) {
        Intrinsics.checkNotNullParameter(rootView, "rootView");
        Intrinsics.checkNotNullParameter(blacklistedViews, "blacklistedViews");
        Intrinsics.checkNotNullParameter(whitelistedViews, "whitelistedViews");
        Intrinsics.checkNotNullParameter(blacklistedClasses, "blacklistedClasses");
        // Filled in place by every level of the recursion.
        Map linkedHashMap = new LinkedHashMap();
        collectRects(rootView, blacklistedViews, whitelistedViews, blacklistedClasses, linkedHashMap);
        Intrinsics.checkNotNullParameter(linkedHashMap, "$this$toMap");
        int size = linkedHashMap.size();
        Map result;
        if (size != 0) {
            if (size != 1) {
                Intrinsics.checkNotNullParameter(linkedHashMap, "$this$toMutableMap");
                result = new LinkedHashMap(linkedHashMap);
            } else {
                result = MapsKt.toSingletonMap(linkedHashMap);
            }
        } else {
            result = MapsKt.emptyMap();
        }
        return result;
    }

    /**
     * A recursive pre-order walk that adds entries to map instead of returning them. A child that
     * is not visible is skipped along with its whole subtree. A cleared weak reference returns
     * null from get, so it never matches a child.
     */
    public static final void collectRects(ViewGroup viewGroup,
                                          List<? extends WeakReference<View>> blacklistedViews,
                                          List<? extends WeakReference<View>> whitelistedViews,
                                          List<? extends Class<?>> blacklistedClasses,
                                          Map<ViewMapKey, Rect> map) {
        try {
            // Children are copied into a list before any are examined, so the loop works on the
            // child set as it stood at this point.
            IntProgression childIndices = RangesKt.until(0, viewGroup.getChildCount());
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(childIndices, 10));
            Iterator it = childIndices.iterator();
            while (it.hasNext()) {
                arrayList.add(viewGroup.getChildAt(((IntIterator) it).nextInt()));
            }
            for (View child : (ArrayList<View>) arrayList) {
                Intrinsics.checkNotNullExpressionValue(child, "child");
                if (ViewDrawables.isVisible(child)) {
                    Intrinsics.checkNotNullParameter(child, "$this$isSensitive");
                    Intrinsics.checkNotNullParameter(blacklistedViews, "blacklistedViews");
                    Intrinsics.checkNotNullParameter(whitelistedViews, "whitelistedViews");
                    Intrinsics.checkNotNullParameter(blacklistedClasses, "blacklistedClasses");
                    // A blacklist tag wins; otherwise whitelisting beats blacklisted classes and views
                    boolean isBlacklisted;
                    if (child.getTag(R.id.smartlook_blacklisted_view) != null) {
                        isBlacklisted = true;
                    } else {
                        boolean isWhitelisted = false;
                        for (WeakReference<View> reference : whitelistedViews) {
                            if (Intrinsics.areEqual(reference.get(), child)) {
                                isWhitelisted = true;
                                break;
                            }
                        }
                        if (isWhitelisted || child.getTag(R.id.smartlook_whitelisted_view) != null) {
                            isBlacklisted = false;
                        } else {
                            isBlacklisted = false;
                            // isAssignableFrom also matches subclasses, so listing a class masks
                            // every view derived from it.
                            for (Class<?> blacklistedClass : blacklistedClasses) {
                                if (blacklistedClass.isAssignableFrom(child.getClass())) {
                                    isBlacklisted = true;
                                    break;
                                }
                            }
                            if (!isBlacklisted) {
                                for (WeakReference<View> reference : blacklistedViews) {
                                    if (Intrinsics.areEqual(reference.get(), child)) {
                                        isBlacklisted = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (isBlacklisted) {
                        // This key has no index, so it stays distinct from the indexed keys used
                        // for WebView rects. The rect comes from the view's own bounds.
                        map.put(new ViewMapKey(child, null, 2), ViewRects.toRect(child));
                        // A clipping group cannot draw children outside its own masked rect, so
                        // its subtree would add nothing and is not visited. A blacklisted group
                        // that does not clip is still walked, because its children may extend past
                        // it.
                        if ((child instanceof ViewGroup) && ((ViewGroup) child).getClipChildren()) {
                            continue;
                        }
                    } else if (child instanceof WebView) {
                        WebView webView = (WebView) child;
                        Intrinsics.checkNotNullParameter(webView, "webView");
                        Ref.ObjectRef<List<Rect>> rectsRef = new Ref.ObjectRef<>();
                        // Starts empty, so nothing is added if the fetcher sets no rects.
                        rectsRef.element = CollectionsKt.emptyList();
                        // The rects are collected on the WebView's thread; wait for them
                        CountDownLatch latch = new CountDownLatch(1);
                        webView.post(new RectangleFetcher(webView, latch, rectsRef));
                        // Blocks the scanning thread until the posted fetcher counts down the
                        // latch. An interruption here propagates through the catch below.
                        latch.await();
                        int i = 0;
                        for (Object rect : (List) rectsRef.element) {
                            // Each rect gets its own key, indexed 0, 1, 2 and so on in the
                            // fetcher's order, so several rects from one WebView do not overwrite
                            // each other.
                            map.put(new ViewMapKey(child, Integer.valueOf(i)), (Rect) rect);
                            i++;
                        }
                    }
                    // Reached for unmasked views and for blacklisted groups that do not clip, so
                    // the children of a whitelisted container are still checked.
                    if (child instanceof ViewGroup) {
                        collectRects((ViewGroup) child, blacklistedViews, whitelistedViews, blacklistedClasses, map);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including checked ones such as
            // InterruptedException from await, without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The height is getMaxVideoHeight, and the width is that height scaled by the screen's aspect
     * ratio. In portrait the ratio is screenSize.x / screenSize.y; otherwise it is y / x. Example:
     * in portrait, a screenSize of 1080 by 2340 and a max height of 720 give a ratio of 0.4615 and
     * a width of (int)(0.4615 * 720) = 332, so the size is 332 by 720.
     */
    public static final VideoSize getMaxVideoSize() {
        ActivityMonitor activityMonitor = ServiceLocator.getActivityMonitor();
        Resources system = Resources.getSystem();
        Intrinsics.checkNotNullExpressionValue(system, "Resources.getSystem()");
        int orientation = system.getConfiguration().orientation;
        Integer orientationIndex;
        // Maps portrait to 0, landscape to 1 and any other value to null. Null takes the same
        // branch as landscape.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                orientationIndex = null;
            } else {
                orientationIndex = 1;
            }
        } else {
            orientationIndex = 0;
        }
        float ratio;
        int maxVideoHeight;
        if (orientationIndex == null || orientationIndex.intValue() != 0) {
            // The cast to float makes this a float division, so the fraction is kept. Integer
            // division would give 0 whenever the numerator is the smaller side.
            ratio = (float) activityMonitor.screenSize.y / activityMonitor.screenSize.x;
            maxVideoHeight = getMaxVideoHeight();
        } else {
            ratio = (float) activityMonitor.screenSize.x / activityMonitor.screenSize.y;
            maxVideoHeight = getMaxVideoHeight();
        }
        VideoSize videoSize
                = new VideoSize((int) (ratio * maxVideoHeight), getMaxVideoHeight());
        StringBuilder builder = Strings.startBuilder("Max video size: ");
        Intrinsics.checkNotNullParameter(videoSize, "videoSize");
        Logger.debug(LogAspect.PRIVATE, "VideoSize",
                builder.append(String.format("width=[%d] height=[%d]",
                        videoSize.width, videoSize.height)).toString());
        return videoSize;
    }

    // Half of the screen's longer side, at most 720
    public static final int getMaxVideoHeight() {
        Resources system = Resources.getSystem();
        Intrinsics.checkNotNullExpressionValue(system, "Resources.getSystem()");
        int orientation = system.getConfiguration().orientation;
        int heightPixels;
        // Landscape reads the display width; portrait and any other orientation read the display
        // height. Example: in landscape, a widthPixels of 2340 gives 2340 / 2 = 1170, which is
        // capped to 720, while a width of 1200 gives 600.
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                Resources resources = Resources.getSystem();
                Intrinsics.checkNotNullExpressionValue(resources, "Resources.getSystem()");
                heightPixels = resources.getDisplayMetrics().heightPixels;
            } else {
                Resources resources = Resources.getSystem();
                Intrinsics.checkNotNullExpressionValue(resources, "Resources.getSystem()");
                heightPixels = resources.getDisplayMetrics().widthPixels;
            }
        } else {
            Resources resources = Resources.getSystem();
            Intrinsics.checkNotNullExpressionValue(resources, "Resources.getSystem()");
            heightPixels = resources.getDisplayMetrics().heightPixels;
        }
        // Integer division rounds down, so an odd side of 1201 gives 600.
        return Math.min(heightPixels / 2, 720);
    }

    /**
     * Declared to return RuntimeException so callers can write throw sneakyThrow(...), but it
     * never returns. The unchecked cast to T lets a checked throwable leave a method that does not
     * declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Map key for one masked area: either a view alone, or a view plus the position of one of its
     * WebView rects. Equality compares both the view and the index.
     */
    public static final class ViewMapKey {

        public final View view;

        public final Integer index;

        // Default-argument constructor: the index is always null
        public ViewMapKey(View view, Integer index, int defaults) {
            Intrinsics.checkNotNullParameter(view, "view");
            this.view = view;
            this.index = null;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null && (obj instanceof ViewMapKey)) {
                if (Intrinsics.areEqual(this.view, ((ViewMapKey) obj).view) && Intrinsics.areEqual(this.index, ((ViewMapKey) obj).index)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            // A null index and an index of 0 hash alike but are not equal. Example: a view hash of
            // 10 with index 2 gives 10 * 31 + 2 = 312.
            int hash = this.view.hashCode() * 31;
            Integer index = this.index;
            return hash + (index != null ? index.intValue() : 0);
        }

        /**
         * Used for WebView rects, where the index tells apart the rects of one view.
         */
        public ViewMapKey(View view, Integer index) {
            Intrinsics.checkNotNullParameter(view, "view");
            this.view = view;
            this.index = index;
        }

        @Override
        public String toString() {
            StringBuilder sb = Strings.startBuilder("ViewMapKey(view=");
            sb.append(this.view);
            sb.append(", index=");
            sb.append(this.index);
            sb.append(")");
            return sb.toString();
        }
    }
}
