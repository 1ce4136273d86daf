/*
 * Per-child step used while walking a view group. It passes the given child, the shared children
 * list, the clip bounds and the predicate to ViewDrawables.visitChild, together with whether the
 * parent clips its children.
 */
package app.overlay.clip;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import app.view.visibility.ViewPredicate;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ChildClipper extends Lambda<Unit> implements Function1<View, Unit> {

    public final View view;

    public final List children;

    public final Rect clipBounds;

    public final ViewPredicate clipOptions;

    @Override
    public Unit invoke(View child) {
        // view must be a ViewGroup, or this cast throws ClassCastException.
        ViewGroup parent = (ViewGroup)this.view;
        boolean parentClipChildren = parent.getClipChildren();
        ViewDrawables.visitChild(child, children, clipBounds, parentClipChildren, this.clipOptions);
        return Unit.INSTANCE;
    }

    public ChildClipper(View view, List list, Rect rect, ViewPredicate viewPredicate) {
        super(1);
        this.view = view;
        children = list;
        clipBounds = rect;
        clipOptions = viewPredicate;
    }
}
