package com.smartlook.sdk.smartlook.util.annotations;

/**
 * Category of a log line. PUBLIC lines are meant for the app developer and are always written; the other
 * aspects are internal and are written only when the SDK's log tag is loggable at that level.
 */
public enum LogAspect {
    /**
     * Only this aspect is unconditional; any aspect added here counts as internal.
     */
    PUBLIC,
    PRIVATE,
    CONSISTENCY,
    REST,
    VIDEO_CAPTURE,
    GESTURE_DETECTION,
    TOUCH_DETECTION,
    ORIENTATION_CHANGES
}
