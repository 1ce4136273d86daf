package app.session.holder;

public final class SessionHolderListener implements SessionLifecycle.Listener {

    /**
     * Holds the holder this listener belongs to.
     */
    public final SessionHolder sessionHolder;

    public SessionHolderListener(SessionHolder sessionHolder_) {
        this.sessionHolder = sessionHolder_;
    }
}
