/*
 * Adapts an HTTP client result listener to a typed callback. Transport failures pass straight
 * through, and a received response is forwarded with its status code and its body parsed into a
 * CheckResponse by the shared format helper.
 */
package app.http.client;

import api.model.CheckResponse;
import app.http.request.model.HttpResponse;
import core.http.HttpClient;
import util.FormatKt;

import kotlin.jvm.internal.Intrinsics;

public final class CheckResponseForwarder implements HttpClient.ResponseListener {
    public final Services.Callback<CheckResponse> callback;

    public CheckResponseForwarder(Services.Callback<CheckResponse> callback) {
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
        // The status code goes out unchanged, so the callback alone decides whether a non-200 code
        // is a failure.
        this.callback.onResponse(response.code, FormatKt.parse(CheckResponse.PARSER, response.body));
    }
}
