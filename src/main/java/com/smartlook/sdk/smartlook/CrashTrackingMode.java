package com.smartlook.sdk.smartlook;

/**
 * How setup installs the SDK's crash handler.
 */
public enum CrashTrackingMode {
    /** Install the handler unless another crash reporter is found on the classpath. */
    DEFAULT,
    /** Install the handler even when another crash reporter is present. */
    FORCE,
    /** Never install the handler. */
    DISABLE
}
