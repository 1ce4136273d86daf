/*
 * Finds the shown root view of every window in the process through reflection on the window
 * manager's global root list. Each view is paired with its Window or PopupWindow, and input
 * listeners are attached to it. On API 24 and later, each Window that FrameMetricsStore does not
 * yet list also gets the shared frame-metrics observer. The activity's own root view always goes
 * first in the list, and each registration result is logged.
 */
package app.activity.tracking

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.widget.PopupWindow
import app.activity.events.popup.PopupWindowHandler
import app.activity.events.window.WindowHandler
import app.overlay.Logger
import app.overlay.Reflection
import app.overlay.ViewHelper
import rendering.frames.FrameMetricsObserver
import rendering.frames.FrameMetricsStore
import app.sensitive.view.ActivityUtils
import app.view.visibility.ViewAndTag
import com.smartlook.sdk.smartlook.util.annotations.LogAspect

/**
 * Every listener built in run shares the same activityMonitor, so events from all windows of this
 * activity reach one monitor.
 */
internal class WindowRegistrar(
    private val activityMonitor: ActivityMonitor,
    private val activity: Activity
) : Runnable {
    override fun run() {
        // Shown root views of all windows, read from the global window manager's roots
        val rootViews: MutableList<View> = try {
            // Any reflection failure in this block falls to the outer catch and yields an empty
            // list, so only the activity's own root view gets registered.
            val globalWindowManager = Reflection.getFieldValue("mGlobal", activity.windowManager)
            if (globalWindowManager != null) {
                val roots = (Reflection.getFieldValue("mRoots", globalWindowManager) as ArrayList<*>?)
                    ?.map { it as Any }
                    ?.toTypedArray()
                if (roots != null) {
                    roots
                        .mapNotNull { root ->
                            try {
                                // A root whose field cannot be read or is not a View is dropped,
                                // so one bad entry does not cancel the whole list.
                                Reflection.getFieldValue("mView", root) as View
                            } catch (e: Exception) {
                                null
                            }
                        }
                        .filter { it.isShown }
                        .toMutableList()
                } else {
                    mutableListOf()
                }
            } else {
                mutableListOf()
            }
        } catch (e: Exception) {
            mutableListOf()
        }

        // The activity's own decor view is added separately below
        val decorView: View? = activity.window.peekDecorView()
        // Without this removal the decor view would appear twice, because the activity's root view
        // is inserted at index 0 below; if peekDecorView returns null, nothing matches.
        rootViews.firstOrNull { it == decorView }?.let { rootViews.remove(it) }

        // A view with neither a Window nor a PopupWindow gets a null tag, which later maps to no
        // handler and code 3.
        val viewAndTags =
            rootViews.map { ViewAndTag(it, ViewHelper.getWindow(it) ?: ViewHelper.getPopupWindow(it)) }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewAndTags
                .map { it.tag }
                .filterIsInstance<Window>()
                .filter { FrameMetricsStore.listeners?.get(it) == null }
                .forEach { window ->
                    val observer = FrameMetricsObserver.INSTANCE
                    // The timestamp is stored before attaching. If attaching throws, the timestamp
                    // stays but no listener entry is written, so the window is tried again on the
                    // next run.
                    FrameMetricsStore.windowTimestamps?.put(window, System.currentTimeMillis())
                    try {
                        window.addOnFrameMetricsAvailableListener(observer, Handler(Looper.getMainLooper()))
                        // An entry in listeners is what the filter above uses to skip this window
                        // on later runs.
                        FrameMetricsStore.listeners?.put(window, observer)
                    } catch (e: Exception) {
                    }
                }
        }

        val viewAndTagsWithActivity = viewAndTags.toMutableList()
        // Indexes in the loop below refer to this list, whose order the mapped handlers keep;
        // index 0 is always the activity.
        viewAndTagsWithActivity.add(0, ViewAndTag(ActivityUtils.getRootView(activity), activity.window))

        viewAndTagsWithActivity
            .map { (view, tag) ->
                when (tag) {
                    is Window -> WindowHandler(tag, view)
                    is PopupWindow -> PopupWindowHandler(tag, view)
                    else -> null
                }
            }
            .forEachIndexed { idx, eventListeners ->

                // 0 = registered, 1 = already registered, 2 = failed, 3 = unsupported view
                val result = eventListeners?.register(
                    MultitouchListener(activityMonitor),
                    GestureListener(activityMonitor),
                    ViewEventListener(activityMonitor)
                ) ?: 3

                // Only code 1 is logged at debug level, so the when in this branch always yields
                // "ALREADY REGISTERED".
                if (result == 1) {
                    val log = when (result) {
                        0 -> Pair(LogAspect.PRIVATE, "REGISTERED SUCCESSFULLY")
                        1 -> Pair(LogAspect.PRIVATE, "ALREADY REGISTERED")
                        2 -> Pair(LogAspect.PRIVATE, "REGISTER FAILED")
                        3 -> Pair(LogAspect.PRIVATE, "UNSUPPORTED VIEW")
                        else -> Pair(LogAspect.PRIVATE, "UNUSPORTED_VIEW")
                    }
                    // With a view name of null, a message reads like "DecorView:null state:
                    // ALREADY REGISTERED".
                    Logger.debug(
                        logAspectSubtype = log.first,
                        logTag = "Lifecycle",
                        msg = "Registering window event callbacks to ${String.format("%s:%s", viewAndTagsWithActivity[idx].view?.let { it.javaClass.simpleName } ?: "",
                                ActivityUtils.getViewName(viewAndTagsWithActivity[idx].view) ?: "null")} state: ${log.second}"
                    )
                } else {
                    // Codes 0, 2 and 3, including tagless views, are logged at verbose level.
                    val log = when (result) {
                        0 -> Pair(LogAspect.PRIVATE, "REGISTERED SUCCESSFULLY")
                        1 -> Pair(LogAspect.PRIVATE, "ALREADY REGISTERED")
                        2 -> Pair(LogAspect.PRIVATE, "REGISTER FAILED")
                        3 -> Pair(LogAspect.PRIVATE, "UNSUPPORTED VIEW")
                        else -> Pair(LogAspect.PRIVATE, "UNUSPORTED_VIEW")
                    }
                    Logger.verbose(
                        logAspectSubtype = log.first,
                        logTag = "Lifecycle",
                        msg = "Registering window event callbacks to ${String.format("%s:%s", viewAndTagsWithActivity[idx].view?.let { it.javaClass.simpleName } ?: "",
                            ActivityUtils.getViewName(viewAndTagsWithActivity[idx].view) ?: "null")} state: ${log.second}"
                    )
                }
            }
    }
}
