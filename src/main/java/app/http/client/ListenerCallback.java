package app.http.client;

import api.model.BaseResponse;

import l.j.b.d_2;

/**
 * Turns a coded response into success or failure for a listener, dropping the exception and code.
 */
public final class ListenerCallback<T extends BaseResponse> implements Services.Callback {
    public final Listener<T> listener;

    public interface Listener<T> {
        void onFailure();

        void onSuccess(T response);
    }

    public ListenerCallback(Listener<T> listener) {
        d_2.d(listener, "listener");
        this.listener = listener;
    }

    @Override
    public void onFailure(Exception exception) {
        d_2.d(exception, "exception");
        this.listener.onFailure();
    }

    @Override
    public void onResponse(int code, Object body) {
        BaseResponse response = (BaseResponse) body;
        // Success needs all three: code exactly 200, a parsed body, and its ok flag set; anything
        // else is failure.
        if (code != 200 || response == null || !response.ok) {
            this.listener.onFailure();
        } else {
            ((Listener) this.listener).onSuccess(response);
        }
    }
}
