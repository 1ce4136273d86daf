package app.session.holder;

import app.core.ServiceLocator;
import app.tracking.EventConfig;

import g.e.a4;

public final class SessionHolder {

    /**
     * The EventConfig is created lazily by SessionProvider, so createEventConfig runs only when
     * the session is first used.
     */
    public final l.b session$delegate = a4.g(SessionProvider.INSTANCE);

    /**
     * 延迟获取 EventConfig
     */
    public static final class SessionProvider extends l.j.b.e_2 implements l.j.a.a_2<EventConfig> {

      public static final SessionProvider INSTANCE = new SessionProvider();

      public SessionProvider() {
        // The super argument is 0 because a() takes no parameters.
        super(0);
      }

      @Override
      public EventConfig a() {
        return ServiceLocator.createEventConfig();
      }

    }
}
