package com.smartlook.sdk.smartlook.analytics.video.model.annotation;

/**
 * Whether a tracked screen is entered or left.
 */
public enum ViewState {
    START("start"),
    STOP("stop");

    private final String code;

    ViewState(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The state with the given code; an unknown code enters the screen. */
    public static ViewState fromString(String code) {
        for (ViewState state : values()) {
            // Case-insensitive; a null code matches nothing and falls back to START.
            if (state.code.equalsIgnoreCase(code)) {
                return state;
            }
        }
        return START;
    }
}
