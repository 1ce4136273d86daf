/*
 * Stores the user identifier and user properties in SDK preferences and schedules an identify call
 * to the recorder API. Each change resets the identify-done flag and calls identify(). Once core
 * setup is done and the stored consent allows API use, identify() cancels anything pending on a
 * main-thread handler and posts the shared IdentifyTask 750 ms later. Repeated changes within that
 * window therefore collapse into a single API call.
 */
package app.identify;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import api.model.CheckResponse;
import app.json.holder.JsonSerializerHolder;
import app.di.ServiceLocator;
import app.json.schema.ConfigReader;
import app.overlay.ContextHolder;
import app.overlay.JsonHelper;
import app.overlay.Logger;
import app.overlay.SdkPreferences;
import recording.sdk.SmartlookCore;
import util.FormatKt;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class Identifier {
    /**
     * Bound to the main looper, so the identify task runs on the main thread whatever thread
     * called identify().
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public Identifier() {
        super();
    }

    public final void identify() {
        Logger.debug(LogAspect.PRIVATE, "Identification", "callIdentify() called");
        // Before setup is done, the call is dropped rather than queued.
        if (SmartlookCore.setupDone) {
            ConfigReader reader = JsonSerializerHolder.getConfigReader();
            Context context = ContextHolder.getAppContext();
            SharedPreferences preferences = context.getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);

            Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont\u2026ME, Context.MODE_PRIVATE)");
            String consentJson = preferences.getString("SDK_CONSENT", "");
            // Consent is parsed from the JSON string stored under SDK_CONSENT; if the result is
            // null or api is false, nothing is scheduled.
            CheckResponse.Consent consentData = reader.fromJson(consentJson, CheckResponse.Consent.class);
            if (consentData != null && consentData.api) {
                // Clears every pending callback on this handler, not just the task; e.g. calls at
                // 0 and 300 ms give one run at 1050 ms.
                this.handler.removeCallbacksAndMessages(null);
                this.handler.postDelayed(Identifier.IdentifyTask.INSTANCE, 750L);
            }

        }
    }

    /**
     * Stores the user identifier that identify sends, and asks for identify again.
     */
    public final void setUserIdentifier(String userIdentifier) {
        SdkPreferences.instance.saveString(userIdentifier, "SESSION_USER_IDENTIFIER");
        // The done flag is reset on every call, even when the identifier equals the stored one.
        SdkPreferences.instance.saveBoolean(false, "IDENTIFY_ALREADY_DONE");
        this.identify();
    }

    /**
     * When immutable is true the values are merged into the immutable set, otherwise into the
     * mutable one.
     */
    public final void setUserProperties(JSONObject userProperties, boolean immutable) throws JSONException {
        Logger.debug(LogAspect.PRIVATE, "Identification", "setUserProperties() called with: userProperties = [" + userProperties + "], immutable = [" + immutable + "]");
        // A null argument only logs a warning; nothing is stored or scheduled.
        if (userProperties == null) {
            Logger.warn(LogAspect.PUBLIC, "Identification", "User properties cannot be null/empty!");
        } else {
            JsonHelper.checkProperties(userProperties);
            String serialized;
            if (immutable) {
                SdkPreferences preferences = SdkPreferences.instance;
                JSONObject immutableProperties = preferences.getSessionUserImmutableProps();
                // When the incoming properties equal the stored set, nothing is saved and identify
                // is not called.
                if (!FormatKt.jsonEquals(userProperties, immutableProperties)) {
                    Logger.debug(LogAspect.PRIVATE, "Identification", "Immutable user properties updated.");
                    // Merges the stored and incoming properties, passing the immutable flag to
                    // merge; a null merge result passes null to saveString.
                    immutableProperties = JsonHelper.merge(immutableProperties, userProperties, immutable);
                    if (immutableProperties != null) {
                        serialized = immutableProperties.toString();
                    } else {
                        serialized = null;
                    }
                    preferences.saveString(serialized, "SESSION_USER_IMMUTABLE_PROPS");
                    preferences.saveBoolean(false, "IDENTIFY_ALREADY_DONE");
                    this.identify();
                }
            } else {
                SdkPreferences preferences = SdkPreferences.instance;
                JSONObject properties = preferences.getSessionUserProperties();
                // Same flow as the immutable branch, using the mutable key and getter.
                if (!FormatKt.jsonEquals(userProperties, properties)) {
                    Logger.debug(LogAspect.PRIVATE, "Identification", "Mutable user properties updated.");
                    properties = JsonHelper.merge(properties, userProperties, immutable);
                    if (properties != null) {
                        serialized = properties.toString();
                    } else {
                        serialized = null;
                    }
                    preferences.saveString(serialized, "SESSION_USER_PROPS");
                    preferences.saveBoolean(false, "IDENTIFY_ALREADY_DONE");
                    this.identify();
                }
            }
        }

    }

    public static final class IdentifyTask implements Runnable {
        /**
         * Single shared instance that identify() posts.
         */
        public static final Identifier.IdentifyTask INSTANCE = new Identifier.IdentifyTask();

        @Override
        public final void run() {
            Logger.debug(LogAspect.PRIVATE, "Identification", "Identify API method called.");
            ServiceLocator.getRecorderApiHandler().identify();
        }

        IdentifyTask() {
        }
    }
}
