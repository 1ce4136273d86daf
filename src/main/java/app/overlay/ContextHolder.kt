package app.overlay

import android.content.Context

/**
 * Holds the application context every SDK part reads (preferences, files, system services). It is set once
 * by the app before setup, through [setAppContext].
 */
object ContextHolder {

    /**
     * Volatile, so a context set on one thread is seen by readers on others.
     */
    @Volatile
    private var context: Context? = null

    @JvmStatic
    fun setAppContext(context: Context) {
        // Keeping the application context avoids holding on to an Activity. The given context is
        // the fallback when that is null.
        this.context = context.applicationContext ?: context
    }

    @JvmStatic
    fun getAppContext(): Context =
        context ?: throw IllegalStateException("Application context not set: call ContextHolder.setAppContext() before setup")
}
