/*
 * Tracking modes, each carrying a bit flag; FULL_TRACKING's 127 includes the bit of every other
 * mode.
 */
package app.tracking.mode;

public enum TrackingMode {
    FULL_TRACKING((byte)127), INTERNAL_TRACKING((byte)1), CUSTOM_TRACKING((byte)2), NAVIGATION_AUTO_TRACKING((byte)4), VISUAL_TRACKING((byte)8), RAGE_CLICK_TRACKING((byte)16);

    public final byte flags;

    TrackingMode(byte flags) {
        this.flags = flags;
    }

}
