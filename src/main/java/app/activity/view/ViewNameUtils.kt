package app.activity.view

import android.view.View

class ViewNameUtils private constructor() {

    companion object {
        /**
         * The String tag stored under [tagResId] on [view] or on one of its first [depth] ancestors,
         * nearest first; null when none has one.
         */
        fun getCustomName(tagResId: Int, view: View?, depth: Int): String? {
            var current: View? = view
            var level = 0
            // depth counts ancestors: 0 checks only the view, 2 checks the view, its parent and
            // its grandparent.
            while (current != null && level <= depth) {
                val name = current.getTag(tagResId)
                if (name is String) {
                    return name
                }
                current = current.parent as? View
                level++
            }
            return null
        }
    }
}
