package app.overlay

import android.util.Log
import com.smartlook.sdk.smartlook.util.annotations.LogAspect
import keyboard.event.FloatPoint
import keyboard.event.ViewFrame
import java.util.Locale

/**
 * Logs caught exceptions and formats the values that log lines print (sizes, touch locations, view frames).
 */
object ErrorLogger {

    @JvmStatic
    fun logException(logAspectSubtype: LogAspect, logTag: String, throwable: Throwable) {
        Logger.error(
            logAspectSubtype,
            logTag,
            "exception: ${throwable.javaClass.simpleName} message: ${throwable.message ?: "-"}\n${Log.getStackTraceString(throwable)}"
        )
    }

    /** Human-readable size with a binary unit, e.g. 1536 -> "1.50 KB". */
    @JvmStatic
    fun formatSize(bytes: Long): String {
        // Values below 1024, including negatives, print as whole bytes with no division.
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        val units = arrayOf("KB", "MB", "GB", "TB")
        // Starts at -1 because the loop always runs at least once here.
        var unit = -1
        // Stops below 1024 or at TB. Examples: 1536 gives "1.50 KB" and 1048576 gives "1.00 MB".
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        // Locale.US keeps a dot as the decimal separator on every device.
        return String.format(Locale.US, "%.2f %s", value, units[unit])
    }

    @JvmStatic
    fun formatLocation(location: FloatPoint?): String {
        if (location == null) return "-"
        return String.format(Locale.US, "x=[%.2f] y=[%.2f]", location.x, location.y)
    }

    @JvmStatic
    fun formatFrame(frame: ViewFrame?): String {
        if (frame == null) return "-"
        return String.format(Locale.US, "x=[%d] y=[%d] width=[%d] height=[%d]", frame.x, frame.y, frame.width, frame.height)
    }
}
