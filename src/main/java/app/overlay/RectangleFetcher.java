/*
 * Collects the on-screen rectangles of web page elements that should be covered in a WebView.
 * run() reads the view's screen position and evaluates a script that returns each matching
 * element's box as [left, top, width, height]. The callback turns those boxes into Rects, scales
 * them by the display density, shifts them by the view's screen origin and stores the list in
 * resultRef. The latch is counted down when JavaScript is off, when evaluation throws, and at the
 * end of the callback, so a thread waiting on it can then read resultRef.
 */
package app.overlay;

import android.graphics.Point;
import android.graphics.Rect;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;


import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;

public final class RectangleFetcher implements Runnable {

    /**
     * The view whose page is queried; run() uses its settings, its screen location and its script
     * evaluation.
     */
    public final WebView webView;

    /**
     * Counted down once on each path through run(), letting a waiting thread know that resultRef
     * has been settled.
     */
    public final CountDownLatch latch;

    /**
     * Mutable holder the callback writes the finished list into. It is left untouched when
     * JavaScript is disabled, when evaluation throws, or when the result text is not a JSON array.
     */
    public final Ref.ObjectRef<List<Rect>> resultRef;

    @Override
    public final void run() {
        WebSettings settings = webView.getSettings();
        // Without JavaScript the script cannot run, so the latch is released at once.
        if (settings.getJavaScriptEnabled()) {
            Point origin = new Point();
            int[] location = new int[2];
            // Screen coordinates of the WebView's top-left corner. getBoundingClientRect values
            // are relative to the page viewport, so the rectangles are shifted by this origin at
            // the end.
            webView.getLocationOnScreen(location);
            origin.x = location[0];
            origin.y = location[1];

            try {
                // Selects elements marked to hide, plus every input that is not a button, a submit
                // control or marked to show. The script evaluates to an array of [left, top,
                // width, height] arrays in CSS pixels; an error while collecting is logged to the
                // page console, and the array built so far is still returned.
                webView.evaluateJavascript((String)"var rectanglesToOverlay = [];\nvar elementsToHide = document.querySelectorAll('.smartlook-hide,input:not([type=\"button\"]):not([type=\"submit\"]):not(.smartlook-show)');\ntry { [].forEach.call(elementsToHide, function (elem, index) {\n    var rect = elem.getBoundingClientRect();\n    rectanglesToOverlay.push([rect.left, rect.top, rect.width, rect.height]);\n}) } catch (e) { console.log(e) };\nrectanglesToOverlay;", (ValueCallback)(new ValueCallback() {
                    @Override
                    public void onReceiveValue(Object p1) {
                        // A null or unparsable result leaves resultRef unchanged but still counts
                        // the latch down.
                        try {
                            String string = (String)p1;
                            if (string != null) {
                                // evaluateJavascript hands back the value JSON-encoded. Removing
                                // escaped and plain double quotes leaves a bare numeric array such
                                // as [[10.5,20,100,40]] for JSONArray.
                                String jsonArrayValue = StringsKt.replace(StringsKt.replace(string, "\\\"", "", false), "\"", "", false);
                                double tempLeft = 0.0D;
                                double tempTop = 0.0D;
                                double tempWidth = 0.0D;
                                double tempHeight = 0.0D;
                                // A non-array string throws here, outside the inner catch, so the
                                // failure reaches the outer handler.
                                JSONArray jsonArray = new JSONArray(jsonArrayValue);
                                ArrayList<OverlayConfig.BoundingClientRect> clientRects = new ArrayList<>();

                                // A malformed entry stops parsing at that point; rectangles
                                // already added are kept and still returned.
                                try {
                                    IntRange iterable = RangesKt.until(0, jsonArray.length());
                                    ArrayList<JSONArray> destination = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(iterable, 10));
                                    IntIterator iterator = iterable.iterator();

                                    while(iterator.hasNext()) {
                                        int item = iterator.nextInt();
                                        JSONArray rect = jsonArray.getJSONArray(item);
                                        destination.add(rect);
                                    }

                                    Iterator<JSONArray> rects = destination.iterator();

                                    while(rects.hasNext()) {
                                        JSONArray it = rects.next();
                                        tempLeft = it.getDouble(0);
                                        tempTop = it.getDouble(1);
                                        tempWidth = it.getDouble(2);
                                        tempHeight = it.getDouble(3);
                                        // right and bottom are derived as left + width and top +
                                        // height; for example, [10.5, 20, 100, 40] gives right
                                        // 110.5 and bottom 60.
                                        OverlayConfig.BoundingClientRect clientRect = new OverlayConfig.BoundingClientRect(tempLeft, tempTop, tempWidth, tempHeight, tempLeft, tempTop, tempLeft + tempWidth, tempTop + tempHeight);
                                        clientRects.add(clientRect);
                                    }
                                } catch (Exception parseError) {
                                    LogAspect logIt = LogAspect.PRIVATE;
                                    String ownTag = OverlayConfig.TAG;
                                    ErrorLogger.logException(logIt, ownTag, (Throwable)parseError);
                                }

                                ArrayList<Rect> tempResult = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(clientRects, 10));
                                Iterator<OverlayConfig.BoundingClientRect> clientRectIterator = clientRects.iterator();

                                Rect tempRect;
                                while(clientRectIterator.hasNext()) {
                                    OverlayConfig.BoundingClientRect item = clientRectIterator.next();
                                    // Casting truncates before scaling, so the example becomes
                                    // Rect(10, 20, 110, 60) and the 0.5 is lost.
                                    tempRect = new Rect((int)item.left, (int)item.top, (int)item.right, (int)item.bottom);
                                    tempResult.add(tempRect);
                                }

                                ArrayList<Rect> scaledResult = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(tempResult, 10));
                                Iterator<Rect> item;
                                for(item = tempResult.iterator(); item.hasNext(); scaledResult.add(tempRect)) {
                                    tempRect = item.next();
                                    // Rects are scaled in place, so scaledResult holds the same
                                    // objects as tempResult. With density 2 the example becomes
                                    // (20, 40, 220, 120).
                                    float density = ((Number)OverlayConfig.density.getValue()).floatValue();
                                    tempRect.left = (int)(tempRect.left * density);
                                    tempRect.top = (int)(tempRect.top * density);
                                    tempRect.right = (int)(tempRect.right * density);
                                    tempRect.bottom = (int)(tempRect.bottom * density);
                                }

                                ArrayList<Rect> offsetResult = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(scaledResult, 10));
                                for(item = scaledResult.iterator(); item.hasNext(); offsetResult.add(tempRect)) {
                                    tempRect = item.next();
                                    // This shift is also done in place. With the view at screen
                                    // (0, 75), the example ends as (20, 115, 220, 195).
                                    tempRect.offset(origin.x, origin.y);
                                }

                                resultRef.element = offsetResult;
                            }
                        } catch (Throwable thrown) {
                            // Any failure here propagates out of the callback unchecked, after the
                            // finally block has released the latch.
                            throw RectangleFetcher.<RuntimeException>rethrow(thrown);
                        } finally {
                            latch.countDown();
                        }
                    }
                }));
            } catch (Exception evaluateError) {
                // The callback's finally block may never run after this failure, so the latch is
                // released here to keep a waiter from blocking forever.
                LogAspect logIt = LogAspect.PRIVATE;
                String ownTag = OverlayConfig.TAG;
                ErrorLogger.logException(logIt, ownTag, (Throwable)evaluateError);
                latch.countDown();
            }

        } else {
            latch.countDown();
        }
    }

    // Rethrows checked exceptions (such as a JSONException) unchanged from the callback.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public RectangleFetcher(WebView webView, CountDownLatch latch, Ref.ObjectRef<List<Rect>> resultRef) {
        this.webView = webView;
        this.latch = latch;
        this.resultRef = resultRef;
    }
}
