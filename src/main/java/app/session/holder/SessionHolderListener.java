/*
 * Turns an app-not-responding callback into an analytics event that carries the main thread stack
 * trace and the common properties. It uses the holder's lazily fetched EventConfig.
 */
package app.session.holder;

import app.analytics.event.AnrEvent;
import app.tracking.EventConfig;

public final class SessionHolderListener implements SessionLifecycle.Listener {

    public final SessionHolder sessionHolder;

    public SessionHolderListener(SessionHolder sessionHolder_) {
        this.sessionHolder = sessionHolder_;
    }

    @Override
    public void onAppNotResponding(String mainThreadStackTrace) {
        EventConfig eventConfig = sessionHolder.eventConfig.getValue();
        eventConfig.addEvent(new AnrEvent(mainThreadStackTrace, eventConfig.getCommonProperties()));
    }
}
