package app.overlay

/**
 * Configuration the request bodies carry about the SDK's runtime.
 */
object SdkConfig {

    /** The user agent of the device's HTTP stack, as sent in the check and init bodies (null if unknown). */
    @JvmStatic
    fun getUserAgent(): String? = System.getProperty("http.agent")
}
