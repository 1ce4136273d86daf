package app.overlay

import android.util.Log
import com.smartlook.sdk.smartlook.util.annotations.LogAspect

/**
 * Writes the SDK's log lines to android.util.Log under the caller's tag. LogAspect.PUBLIC lines are always
 * written; lines of the internal aspects only when [SDK_LOG_TAG] is loggable at the line's level
 * (`adb shell setprop log.tag.SdkRecorder VERBOSE`).
 */
object Logger {

    /**
     * Kept within the 23-character limit that isLoggable() enforces on older Android versions.
     */
    private const val SDK_LOG_TAG = "SdkRecorder"

    @JvmStatic
    fun verbose(logAspectSubtype: LogAspect, logTag: String, msg: String) {
        log(Log.VERBOSE, logAspectSubtype, logTag, msg)
    }

    @JvmStatic
    fun debug(logAspectSubtype: LogAspect, logTag: String, msg: String) {
        log(Log.DEBUG, logAspectSubtype, logTag, msg)
    }

    @JvmStatic
    fun info(logAspectSubtype: LogAspect, logTag: String, msg: String) {
        log(Log.INFO, logAspectSubtype, logTag, msg)
    }

    @JvmStatic
    fun warn(logAspectSubtype: LogAspect, logTag: String, msg: String) {
        log(Log.WARN, logAspectSubtype, logTag, msg)
    }

    @JvmStatic
    fun error(logAspectSubtype: LogAspect, logTag: String, msg: String) {
        log(Log.ERROR, logAspectSubtype, logTag, msg)
    }

    private fun log(level: Int, logAspectSubtype: LogAspect, logTag: String, msg: String) {
        // isLoggable() checks SDK_LOG_TAG, not logTag, so one property setting opens every
        // internal aspect at that level and above.
        if (logAspectSubtype == LogAspect.PUBLIC || Log.isLoggable(SDK_LOG_TAG, level)) {
            Log.println(level, logTag, msg)
        }
    }
}
