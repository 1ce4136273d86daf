package app.session.holder;

import app.di.ServiceLocator;
import app.tracking.EventConfig;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class SessionHolder {

    /**
     * The EventConfig is created lazily by SessionProvider, so getEventConfig runs only when
     * the session is first used.
     */
    public final Lazy<EventConfig> eventConfig = LazyKt.lazy(SessionProvider.INSTANCE);

    /**
     * 延迟获取 EventConfig
     */
    public static final class SessionProvider extends Lambda<EventConfig> implements Function0<EventConfig> {

      public static final SessionProvider INSTANCE = new SessionProvider();

      public SessionProvider() {
        // The super argument is 0 because invoke() takes no parameters.
        super(0);
      }

      @Override
      public EventConfig invoke() {
        return ServiceLocator.getEventConfig();
      }

    }
}
