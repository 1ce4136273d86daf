package com.smartlook.sdk.smartlook.analytics.video.model.annotation;

/**
 * Kind of a tracked screen.
 */
public enum ViewType {
    ACTIVITY("activity"),
    FRAGMENT("fragment");

    private final String code;

    ViewType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The type with the given code; an unknown or empty code is an activity. */
    public static ViewType fromString(String code) {
        for (ViewType type : values()) {
            // Case-insensitive; a null code matches nothing and falls back to ACTIVITY.
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return ACTIVITY;
    }
}
