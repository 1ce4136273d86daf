package app.view.visibility

import android.view.View

/**
 * A root view with the object that owns it: its Window or PopupWindow.
 */
data class ViewAndTag(val view: View?, val tag: Any?)
