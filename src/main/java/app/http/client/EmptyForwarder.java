/*
 * Bridges an HTTP client listener to a callback typed on ResponseCode, relaying failures as they
 * arrive.
 */
package app.http.client;

import app.http.request.model.HttpResponse;
import core.http.HttpClient;

import kotlin.jvm.internal.Intrinsics;

// Passes on only the status code; the response body is not parsed.
public final class EmptyForwarder implements HttpClient.ResponseListener {
    public final Services.Callback<ResponseCode> callback;

    public EmptyForwarder(Services.Callback<ResponseCode> callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(Exception exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        this.callback.onFailure(exception);
    }

    @Override
    public void onResponse(HttpResponse response) {
        Intrinsics.checkNotNullParameter(response, "response");
        // Even when the server sent a body, the callback receives null here, so it must rely only
        // on the code.
        this.callback.onResponse(response.code, null);
    }
}
