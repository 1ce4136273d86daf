package com.smartlook.sdk.smartlook.analytics.video.annotations;

/**
 * How recorded screens are rendered into the video.
 */
public enum RenderingMode {
    NATIVE("native"),
    WIREFRAME("wireframe"),
    NO_RENDERING("no_rendering");

    private final String code;

    RenderingMode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The mode with the given code, or null when none matches. */
    public static RenderingMode fromCode(String code) {
        for (RenderingMode mode : values()) {
            // Matching is exact and case-sensitive; a null code matches nothing and yields null.
            if (mode.code.equals(code)) {
                return mode;
            }
        }
        return null;
    }
}
