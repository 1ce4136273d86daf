package app.http.client;

import app.json.schema.ConfigReader;
import app.locator.JsonSerializerHolder;
import core.http.HttpClient;
import util.lazy.Lazies;

/**
 * Holds the HTTP client and config reader; neither is built until its getter is first called.
 */
public final class Services {

    // Both dependencies are resolved on first use.
    public final l.b clientProvider = Lazies.lazy(ClientProvider.INSTANCE);
    public final l.b configProvider = Lazies.lazy(ConfigProvider.INSTANCE);

    public final HttpClient getClient() {
        // The cast relies on the provider yielding an HttpClient; a different type fails here at
        // first use.
        return (HttpClient) this.clientProvider.getValue();
    }

    public final ConfigReader getConfig() {
        return (ConfigReader) this.configProvider.getValue();
    }

    /**
     * Failure delivers the exception; a response delivers the status code and the parsed body,
     * which may be null.
     */
    public interface Callback<T> {
        void onFailure(Exception exception);

        void onResponse(int code, T body);
    }

    public static final class ClientProvider extends l.j.b.e_2 implements l.j.a.a_2<HttpClient> {
        public static final ClientProvider INSTANCE = new ClientProvider();

        public ClientProvider() {
            super(0);
        }

        @Override
        public HttpClient a() {
            return (HttpClient) JsonSerializerHolder.clientLazy.getValue();
        }
    }

    public static final class ConfigProvider extends l.j.b.e_2 implements l.j.a.a_2<ConfigReader> {
        public static final ConfigProvider INSTANCE = new ConfigProvider();

        public ConfigProvider() {
            super(0);
        }

        @Override
        public ConfigReader a() {
            return JsonSerializerHolder.configReader();
        }
    }
}
