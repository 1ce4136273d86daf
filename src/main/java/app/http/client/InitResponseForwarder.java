/*
 * Forwards HTTP client outcomes to an InitResponse callback. Failures are relayed directly, and
 * responses are parsed with InitResponse's parser through the same format helper that
 * CheckResponseForwarder uses.
 */
package app.http.client;

import api.model.InitResponse;
import app.http.request.model.HttpResponse;
import core.http.HttpClient;
import util.FormatKt;

import kotlin.jvm.internal.Intrinsics;

public final class InitResponseForwarder implements HttpClient.ResponseListener {
    public final Services.Callback<InitResponse> callback;

    public InitResponseForwarder(Services.Callback<InitResponse> callback) {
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
        // No status check happens before parsing, so the callback receives the code and the parsed
        // body together.
        this.callback.onResponse(response.code, FormatKt.parse(InitResponse.parser, response.body));
    }
}
