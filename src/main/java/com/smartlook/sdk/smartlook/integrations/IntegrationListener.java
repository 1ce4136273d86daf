package com.smartlook.sdk.smartlook.integrations;

/**
 * Receives the dashboard URLs of the recorded session and visitor once the server has reported them.
 */
public interface IntegrationListener {
    /**
     * VisitorStore calls these only with non-null URLs.
     */
    void onSessionReady(String sessionUrl);

    void onVisitorReady(String visitorUrl);
}
