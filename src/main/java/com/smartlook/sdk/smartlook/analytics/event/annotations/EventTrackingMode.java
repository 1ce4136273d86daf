package com.smartlook.sdk.smartlook.analytics.event.annotations;

import java.util.ArrayList;
import java.util.List;

/**
 * What the SDK tracks automatically. The codes are bit masks: FULL_TRACKING has every feature bit set and
 * each IGNORE_* mode clears the bit of the feature it turns off, so a set of modes folds into one mask of the
 * features still enabled.
 */
public enum EventTrackingMode {
    FULL_TRACKING((byte) 0x07),
    IGNORE_USER_INTERACTION((byte) 0x06),
    IGNORE_NAVIGATION_INTERACTION((byte) 0x05),
    IGNORE_RAGE_CLICKS((byte) 0x03);

    private final byte code;

    EventTrackingMode(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Decodes a mask of enabled features back into the modes that produce it: FULL_TRACKING alone when every
     * feature is on, otherwise each IGNORE_* mode whose feature bit is off.
     */
    public static List<EventTrackingMode> fromCode(byte code) {
        int full = FULL_TRACKING.code & 0xFF;
        // Masking with 0xFF drops sign extension so the byte compares as 0..255.
        int mask = code & 0xFF;
        List<EventTrackingMode> modes = new ArrayList<>();
        // Bits outside 0x07 are ignored. Example: mask 0x05 lists only
        // IGNORE_NAVIGATION_INTERACTION; mask 0 lists all three IGNORE_* modes.
        if ((mask & full) == full) {
            modes.add(FULL_TRACKING);
            return modes;
        }
        for (EventTrackingMode mode : values()) {
            // XOR with the full mask gives the one bit a mode clears, e.g. 0x03 ^ 0x07 = 0x04.
            // FULL_TRACKING gives 0 and is skipped.
            int bit = (mode.code & 0xFF) ^ full;
            if (bit != 0 && (mask & bit) == 0) {
                modes.add(mode);
            }
        }
        return modes;
    }
}
