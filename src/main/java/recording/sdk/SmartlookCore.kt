package recording.sdk

/**
 * The SDK's single entry instance: an app sets the application context (app.overlay.ContextHolder), then
 * calls `buildSetupOptions(json).build()` and `setup2(options)` on it.
 */
object SmartlookCore : SdkCore()
