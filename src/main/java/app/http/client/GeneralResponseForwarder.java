/*
 * Converts HTTP client listener events into GeneralResponse callback calls. An exception is handed
 * on as is, and a response is parsed from its body string before being delivered with its code.
 */
package app.http.client;

import api.model.GeneralResponse;
import app.http.request.model.HttpResponse;
import core.http.HttpClient;

import kotlin.jvm.internal.Intrinsics;

public final class GeneralResponseForwarder implements HttpClient.ResponseListener {
    public final Services.Callback<GeneralResponse> callback;

    public GeneralResponseForwarder(Services.Callback<GeneralResponse> callback) {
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
        // The code is not checked here, so non-200 responses are still parsed and forwarded.
        this.callback.onResponse(response.code, (GeneralResponse) GeneralResponse.PARSER.parseString(response.body));
    }
}
