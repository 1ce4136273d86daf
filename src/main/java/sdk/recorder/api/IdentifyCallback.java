/*
 * Listener for the identify request: success stores IDENTIFY_ALREADY_DONE as true in private
 * preferences, which identify() checks before sending; failure does nothing.
 */
package sdk.recorder.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.http.client.ListenerCallback;
import app.overlay.ContextHolder;

public final class IdentifyCallback implements ListenerCallback.Listener {
	@Override
	public void onFailure() {
	}

	@Override
	public void onSuccess(Object o) {
		SharedPreferences prefs = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);

		prefs.edit().putBoolean("IDENTIFY_ALREADY_DONE", true).apply();
	}
}
