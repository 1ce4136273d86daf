package com.smartlook.sdk.smartlook.analytics.video.annotations;

/**
 * Variant of the WIREFRAME rendering mode.
 */
public enum RenderingModeOption {
    WIREFRAME("wireframe"),
    BLUEPRINT("blueprint"),
    ICON_BLUEPRINT("icon_blueprint");

    private final String code;

    RenderingModeOption(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The option with the given code, or null when none matches. */
    public static RenderingModeOption fromCode(String code) {
        for (RenderingModeOption option : values()) {
            // Exact, case-sensitive match. The code "wireframe" also belongs to RenderingMode, so
            // parse with the right enum.
            if (option.code.equals(code)) {
                return option;
            }
        }
        return null;
    }
}
