/*
 * Draws each view root in turn onto one shared ARGB_8888 bitmap of viewRootsSize. Roots later in
 * the list land on top. Before a root is drawn, a window flagged to dim what lies behind it
 * darkens everything drawn so far. Its views are then gathered into a rendering list through
 * ViewDrawables, filtered by the subclass's getConditions. The subclass's drawRootRenderables
 * paints that list with the root's index.
 */
package app.overlay.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.WindowManager;

import app.overlay.clip.ViewDrawables;
import app.sensitive.view.VideoSize;
import app.view.visibility.RenderingListItem;
import app.view.visibility.Size;
import app.view.visibility.ViewPredicate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class ViewRootCapturer extends ViewCapturer {
    
	public ViewRootCapturer() {
		super();
	}

    /**
     * Supplies the predicate that decides which views enter each root's rendering list; it is
     * asked once per root.
     */
    public abstract ViewPredicate getConditions();
	public abstract void drawRootRenderables( Bitmap bitmap, Canvas canvas, int rootIndex, List<RenderingListItem> renderingList );

    @Override
	public Bitmap renderViewRoots( List<? extends NativeScreenshotHandler.ViewRoot> viewRoots, Size viewRootsSize,
                                   VideoSize optimalVideoSize, boolean[] rootViewsToDraw,
                                   List<? extends WeakReference<View>> blacklistedViews,
                                   List<? extends WeakReference<View>> whitelistedViews,
                                   List<Class<Object>> blacklistedClasses )
    {
        // A freshly created ARGB_8888 bitmap starts fully transparent, so with no roots the result
        // is a blank bitmap of the full size.
        final Bitmap bitmap = Bitmap.createBitmap( viewRootsSize.width, viewRootsSize.height, Bitmap.Config.ARGB_8888 );
        final Canvas canvas = new Canvas( bitmap );
        int rootIndex = 0;
        
        for ( NativeScreenshotHandler.ViewRoot root : viewRoots )
        {
            final WindowManager.LayoutParams lp = root.layoutParams;
            // Dim amount scaled to 0..255, only when the window asks to dim what lies behind it
            final Float dimAmount255 = ( lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND ) == WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    ? 255 * lp.dimAmount
                    : null;
            
            if ( dimAmount255 != null )
            {
                // The cast truncates, so dimAmount 0.5 gives 127.5 and alpha 127. The fill covers
                // the whole canvas, darkening roots drawn earlier but not this root, which is
                // painted afterwards.
                canvas.drawARGB( (int) dimAmount255.floatValue(), 0, 0, 0 );
            }

            final View windowView = root.view;
            final ViewPredicate conditions = getConditions();
            final ArrayList<RenderingListItem> list = new ArrayList<>();
            ViewDrawables.fillRenderingList( windowView, list, null, true, conditions );
            final List<RenderingListItem> renderingList = CollectionsKt.toList( list );
            
            // Every root shares this canvas, and rootIndex matches the root's position in
            // viewRoots.
            drawRootRenderables( bitmap, canvas, rootIndex, renderingList );
            rootIndex++;
        }

        return bitmap;
    }
}
