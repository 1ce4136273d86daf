package com.smartlook.sdk.smartlook;

/**
 * Implemented by a screen (e.g. a Fragment) that wants to be tracked under its own name.
 */
public interface SmartlookNamedController {
    /**
     * The name this screen is tracked under.
     */
    String getCustomName();
}
