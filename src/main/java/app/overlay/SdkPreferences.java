/*
 * Wraps the sdk's private SharedPreferences file, reading and writing settings, server responses,
 * session user data and referrer details under fixed string keys. Objects pass through the shared
 * JSON config reader and are stored as strings, while scalars are stored natively. Reads of a
 * missing key fall back to a sentinel such as "", -1 or null, or to a fixed default. Instance
 * methods reach the file through getPreferences and the static helpers open the same file
 * directly, so both see the same data. Writes use apply, which updates the in-memory values at
 * once and writes to disk in the background.
 */
package app.overlay;

import android.content.Context;
import android.content.SharedPreferences;

import app.json.holder.JsonSerializerHolder;
import app.json.schema.ConfigReader;
import app.json.schema.JsonName;
import app.json.schema.JsonNameValidator;
import app.sensitive.view.VideoSize;

import api.model.CheckResponse;
import api.model.InitResponse;

import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

/**
 * Shared preferences helper specific to the sdk
 */

public final class SdkPreferences {
   /**
    * Single shared instance with no state of its own; every read goes to the preferences file.
    */
   public static final SdkPreferences instance = new SdkPreferences();

   public final SharedPreferences getPreferences() {
      // Fetches the file on every call from the application context that ContextHolder holds, so
      // it relies on that context already being set.
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      return preferences;
   }

   public final <T> T readObject(String key, Class<T> clazz) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(clazz, "clazz");
      // A missing key is passed to the reader as an empty string, not as null.
      return JsonSerializerHolder.getConfigReader().fromJson(this.getPreferences().getString(key, ""), clazz);
   }

   public final void saveBoolean(boolean value, String key) {
      this.getPreferences().edit().putBoolean(key, value).apply();
   }

   // Bit 2 of the mask selects the default value false instead of the given one
   public static boolean getBoolean(SdkPreferences preferences, String key, boolean defaultValue, int defaultMask) {
      // For example, getBoolean(p, key, true, 2) reads an absent key as false, while a mask of 0
      // reads it as true.
      boolean fallback = (defaultMask & 2) != 0 ? false : defaultValue;
      return preferences.getPreferences().getBoolean(key, fallback);
   }

   public final void saveLong(long value, String key) {
      this.getPreferences().edit().putLong(key, value).apply();
   }

   public final void saveObject(Object data, String key) {
      Intrinsics.checkNotNullParameter(data, "data");
      Intrinsics.checkNotNullParameter(key, "key");
      SharedPreferences.Editor editor = this.getPreferences().edit();
      // The object is serialized to JSON and stored as a string, which is the form readObject
      // expects back.
      editor.putString(key, JsonSerializerHolder.getConfigReader().toJson(data)).apply();
   }

   public final void saveString(String data, String key) {
      this.getPreferences().edit().putString(key, data).apply();
   }

   public final boolean matchesList(String key, List<JsonName> expected) {
      // Checks the JSON string stored under key against the expected names; an absent key is
      // checked as an empty string.
      return JsonNameValidator.checkConsistency(this.getPreferences().getString(key, ""), expected);
   }

   public final void saveSettingKey(String key) {
      Intrinsics.checkNotNullParameter(key, "key");
      this.saveString(key, "SDK_SETTING_KEY");
   }

   public final String getSettingKey() {
      // Returns "NOT_DEFINED" until saveSettingKey has stored a key, so callers never get null.
      String settingKey = this.getPreferences().getString("SDK_SETTING_KEY", "NOT_DEFINED");
      Intrinsics.checkNotNull(settingKey);
      return settingKey;
   }

   public final CheckResponse.SDKOptions getOptions() {
      // The options are read back from the JSON that was stored under SDK_OPTIONS.
      return this.readObject("SDK_OPTIONS", CheckResponse.SDKOptions.class);
   }

   public static final InitResponse getInitResponse() {
      // Does the same lookup as readObject, but statically against the same file, so it needs no
      // instance.
      Intrinsics.checkNotNullParameter("SDK_INIT_RESPONSE", "key");
      Intrinsics.checkNotNullParameter(InitResponse.class, "clazz");
      ConfigReader reader = JsonSerializerHolder.getConfigReader();
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      return reader.fromJson(preferences.getString("SDK_INIT_RESPONSE", ""), InitResponse.class);
   }

   public final String getUserIdentifier() {
      // Null when no user identifier has been stored.
      return this.getPreferences().getString("SESSION_USER_IDENTIFIER", (String)null);
   }

   public final Long getLongOrNull(String key) {
      // -1 marks a missing value, so a stored -1 also comes back as null.
      long value = this.getPreferences().getLong(key, -1L);
      return value == -1L ? null : Long.valueOf(value);
   }

   /**
    * Returns the parsed object, or null when the key is missing or the stored string is not valid
    * JSON.
    */
   public final JSONObject getSessionUserProperties() {
      JSONObject properties = null;
      JSONObject fallback = null;

      JSONObject parsed;
      String json;
      read: {
         try {
            json = this.getPreferences().getString("SESSION_USER_PROPS", (String)null);
            if (json == null) {
               break read;
            }

            parsed = new JSONObject(json);
         } catch (Exception exception) {
            // Any failure to read or parse gives null instead of throwing.
            return fallback;
         }

         properties = parsed;
      }

      return properties;
   }

   public static final void saveInitResponse(InitResponse initResponse) {
      Intrinsics.checkNotNullParameter(initResponse, "initResponse");
      String playUrl = initResponse.playUrl;
      // The play URL is kept separately as the dashboard session URL, and only when present, so a
      // response without one leaves an earlier URL in place.
      if (playUrl != null) {
         SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
         Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
         preferences.edit().putString("SDK_DASHBOARD_SESSION_URL", playUrl).apply();
      }

      Intrinsics.checkNotNullParameter(initResponse, "data");
      Intrinsics.checkNotNullParameter("SDK_INIT_RESPONSE", "key");
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      SharedPreferences.Editor editor = preferences.edit();
      // The whole response is then stored as JSON under its own key, for getInitResponse to read
      // back.
      editor.putString("SDK_INIT_RESPONSE", JsonSerializerHolder.getConfigReader().toJson(initResponse)).apply();
   }

   public static final void saveReferrer(String referrer, String source) {
      Intrinsics.checkNotNullParameter(referrer, "referrer");
      Intrinsics.checkNotNullParameter(source, "source");
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      // Marks the referrer for a forced update, then stores the referrer string and its source
      // under their own keys.
      preferences.edit().putBoolean("REFERRER_UPDATE_FORCE", true).apply();
      Intrinsics.checkNotNullParameter(referrer, "key");
      preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      preferences.edit().putString("REFERRER_VALUE", referrer).apply();
      Intrinsics.checkNotNullParameter(source, "key");
      preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      preferences.edit().putString("REFERRER_SOURCE", source).apply();
   }

   public static final VideoSize getVideoSize() {
      Intrinsics.checkNotNullParameter("SDK_VIDEO_SIZE", "key");
      Intrinsics.checkNotNullParameter(VideoSize.class, "clazz");
      ConfigReader reader = JsonSerializerHolder.getConfigReader();
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      return reader.fromJson(preferences.getString("SDK_VIDEO_SIZE", ""), VideoSize.class);
   }

   public static final byte getEventTrackingMode() {
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      // -1 marks an absent mode. Any other stored int is narrowed to a byte, so only values from
      // -128 to 127 come back unchanged.
      int storedMode = preferences.getInt("EVENT_TRACKING_MODE", -1);
      Integer mode;
      if (storedMode == -1) {
         mode = null;
      } else {
         mode = storedMode;
      }

      // Falls back to the code of the full tracking mode when nothing is stored.
      return mode != null ? (byte)mode.intValue() : EventTrackingMode.FULL_TRACKING.getCode();
   }

   public static final String getInternalRenderingMode() {
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      // A locally set rendering mode wins. The server-supplied mode is read only when none is set,
      // and "native" is used when neither exists.
      String mode = preferences.getString("INTERNAL_RENDERING_MODE", (String)null);
      if (mode == null) {
         SharedPreferences serverPreferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
         Intrinsics.checkNotNullExpressionValue(serverPreferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
         mode = serverPreferences.getString("SERVER_INTERNAL_RENDERING_MODE", (String)null);
      }

      return mode == null ? "native" : mode;
   }

   public static final void clearInitResponse() {
      String[] keys = new String[]{"SDK_INIT_RESPONSE"};
      Intrinsics.checkNotNullParameter(keys, "keys");
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      SharedPreferences.Editor editor = preferences.edit();
      // All keys are removed in one editor and applied together.
      for (String key : keys) {
         editor.remove(key);
      }
      editor.apply();
   }

   /**
    * Follows the same null rules as getSessionUserProperties, for the key holding the immutable
    * properties.
    */
   public final JSONObject getSessionUserImmutableProps() {
      JSONObject properties = null;
      JSONObject fallback = null;

      JSONObject parsed;
      String json;
      read: {
         try {
            json = this.getPreferences().getString("SESSION_USER_IMMUTABLE_PROPS", (String)null);
            if (json == null) {
               break read;
            }

            parsed = new JSONObject(json);
         } catch (Exception exception) {
            return fallback;
         }

         properties = parsed;
      }

      return properties;
   }

   public static final void setFrameRate(int frameRate) {
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      preferences.edit().putInt("SDK_FRAME_RATE", frameRate).apply();
   }

   public static final String getDashboardSessionUrl() {
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      // Null until saveInitResponse has stored a play URL.
      return preferences.getString("SDK_DASHBOARD_SESSION_URL", (String)null);
   }

   public static final String getDashboardVisitorUrl() {
      SharedPreferences preferences = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE);
      Intrinsics.checkNotNullExpressionValue(preferences, "ContextExtractor.appCont…ME, Context.MODE_PRIVATE)");
      // Null when no visitor URL has been stored; nothing in this class writes that key.
      return preferences.getString("SDK_DASHBOARD_VISITOR_URL", (String)null);
   }
}
