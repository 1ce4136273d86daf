/*
 * Holds the HTTP client and configuration reader behind Kotlin Lazy values, and defines the
 * Callback contract: either onFailure with an exception, or onResponse with a status code and a
 * parsed body that may be null. Each Lazy is backed by a singleton provider that asks a global
 * locator or holder for the instance.
 */
package app.http.client;

import app.json.schema.ConfigReader;
import app.di.ServiceLocator;
import app.json.holder.JsonSerializerHolder;
import core.http.HttpClient;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class Services {

    // Both dependencies are resolved on first use.
    public final Lazy<HttpClient> clientProvider = LazyKt.lazy(ClientProvider.INSTANCE);
    public final Lazy<ConfigReader> configProvider = LazyKt.lazy(ConfigProvider.INSTANCE);

    public final HttpClient getClient() {
        // Kotlin's default lazy computes once and caches, so later calls return the same client
        // without asking the locator again.
        return this.clientProvider.getValue();
    }

    public final ConfigReader getConfig() {
        // Returns the cached reader once the provider has run.
        return this.configProvider.getValue();
    }

    public interface Callback<T> {
        void onFailure(Exception exception);

        void onResponse(int code, T body);
    }

    public static final class ClientProvider extends Lambda<HttpClient> implements Function0<HttpClient> {
        public static final ClientProvider INSTANCE = new ClientProvider();

        public ClientProvider() {
            super(0);
        }

        @Override
        public HttpClient invoke() {
            // This runs only when clientProvider is first read, not when Services is constructed.
            return ServiceLocator.getHttpClient();
        }
    }

    public static final class ConfigProvider extends Lambda<ConfigReader> implements Function0<ConfigReader> {
        public static final ConfigProvider INSTANCE = new ConfigProvider();

        public ConfigProvider() {
            super(0);
        }

        @Override
        public ConfigReader invoke() {
            // Like the client, this lookup is deferred until getConfig is first called.
            return JsonSerializerHolder.getConfigReader();
        }
    }
}
