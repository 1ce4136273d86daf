package com.smartlook.sdk.smartlook.integrations.segment;

/**
 * Options for the Segment middleware the SDK creates.
 */
public enum SegmentMiddlewareOption {
    /**
     * The single option; getCode returns its lowercase name.
     */
    ENABLE_DEFAULT("enable_default");

    private final String code;

    SegmentMiddlewareOption(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
