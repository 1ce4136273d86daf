package app.visitor;

import com.smartlook.sdk.smartlook.integrations.IntegrationListener;

/**
 * Holds the dashboard URLs of the current visitor and session as the server reports them, and passes a new
 * URL on to the given integration listener, if any.
 */
public class VisitorStore {
    private String visitorUrl;
    private String sessionUrl;

    public synchronized void updateVisitor(String visitorUrl, IntegrationListener listener) {
        this.visitorUrl = visitorUrl;
        // The URL is stored even when null, but the listener only hears about non-null URLs.
        if (listener != null && visitorUrl != null) {
            listener.onVisitorReady(visitorUrl);
        }
    }

    /**
     * Drops the session URL held so far in favour of the new one the server reported.
     */
    public synchronized void updateSession(String sessionUrl, IntegrationListener listener) {
        this.sessionUrl = sessionUrl;
        if (listener != null && sessionUrl != null) {
            listener.onSessionReady(sessionUrl);
        }
    }

    /**
     * Clears both URLs without notifying any listener.
     */
    public synchronized void clearVisitor() {
        visitorUrl = null;
        sessionUrl = null;
    }
}
