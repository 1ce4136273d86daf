/*
 * Listener for the referrer update: success clears REFERRER_UPDATE_FORCE so updateReferrer() stops
 * sending; failure leaves it set for the next call.
 */
package sdk.recorder.api;

import android.content.Context;
import android.content.SharedPreferences;

import app.http.client.ListenerCallback;
import app.overlay.ContextHolder;

public final class ReferrerUpdateCallback implements ListenerCallback.Listener {
	@Override
	public void onFailure() {
	}

	@Override
	public void onSuccess(Object o) {
		SharedPreferences prefs = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);

		prefs.edit().putBoolean("REFERRER_UPDATE_FORCE", false).apply();
	}
}
