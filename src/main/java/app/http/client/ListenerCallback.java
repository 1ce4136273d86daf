/*
 * Collapses a typed Services callback into a two-outcome listener. Exceptions, and any response
 * that lacks a 200 code, a non-null body and a set ok flag, become onFailure, and only the
 * remaining case reaches onSuccess.
 */
package app.http.client;

import api.model.BaseResponse;

import kotlin.jvm.internal.Intrinsics;

public final class ListenerCallback<T extends BaseResponse> implements Services.Callback<T> {
    public final Listener<T> listener;

    public interface Listener<T> {
        void onFailure();

        void onSuccess(T response);
    }

    public ListenerCallback(Listener<T> listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        // The exception is dropped, and the listener learns only that the call failed.
        this.listener.onFailure();
    }

    @Override
    public void onResponse(int code, T body) {
        // Example: code 200 with ok false, or code 500 with ok true, both go to onFailure.
        if (code != 200 || body == null || !body.ok) {
            this.listener.onFailure();
        } else {
            this.listener.onSuccess(body);
        }
    }
}
