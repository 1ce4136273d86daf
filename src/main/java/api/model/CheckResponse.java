/*
 * Models the reply to a check request and converts it to and from org.json objects.
 * CheckResponseParser reads the top-level object, then hands the optional recording and analytics
 * blocks and the required options and consent blocks to each nested type's PARSER. It sets the
 * inherited ok flag and error last, since the constructor takes neither. Each nested type pairs
 * toJson with a parser over the same keys and lists them in KEYS, so a new field means touching
 * toJson, the parser, KEYS, equals, hashCode and toString together.
 */
package api.model;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.schema.JsonMapper;
import app.json.schema.JsonName;
import app.json.schema.JsonSerializable;
import app.util.Strings;

public final class CheckResponse extends BaseResponse implements JsonSerializable {

  /**
   * One shared stateless instance. parse is declared to return Object, so callers cast the result
   * to CheckResponse.
   */
  public static final CheckResponseParser PARSER = new CheckResponseParser();

  /**
   * Null when the reply has no vid, because the parser reads it with optString and a null default;
   * visitorUrl works the same way.
   */
  public final String vid;
  public final String visitorUrl;
  /**
   * Null when the reply carries no recording object. isRecording checks for this before reading
   * the flag.
   */
  public final RecordingSettings recording;
  public final AnalyticsSettings analytics;
  /**
   * The parser always sets this and consent, because getJSONObject throws when either key is
   * missing. toJson dereferences both without a check.
   */
  public final SDKOptions options;
  public final Consent consent;
  // Set by the parser like ok; null when the reply carries no error.
  public String error;

  public CheckResponse(String vid, String visitorUrl, RecordingSettings recording, AnalyticsSettings analytics, SDKOptions options,
                       Consent consent) {
    this.vid = vid;
    this.visitorUrl = visitorUrl;
    this.recording = recording;
    this.analytics = analytics;
    this.options = options;
    this.consent = consent;
  }

  /**
   * True only after the parser found an "error" key. An instance built directly through the
   * constructor reports false until error is assigned.
   */
  public final boolean hasError() {
    return error != null;
  }

  /**
   * False in two cases: when the recording block was absent, and when it was present with ok
   * false.
   */
  public final boolean isRecording() {
    return recording != null && recording.ok;
  }

  @SneakyThrows
  @Override
  public JSONObject toJson() {
    JSONObject json = new JSONObject();

    // ok comes from the inherited field, so the output reflects whatever the parser or caller set.
    // error is never written, so it is lost on a round trip.
    json.put("ok", ok);
    json.put("vid", vid);
    // putOpt skips a null value. That matches the plain put above it, which drops the key for a
    // null vid.
    json.putOpt("visitorUrl", visitorUrl);
    // A null block drops the key. The parser's optJSONObject then reads it back as null, so absent
    // blocks survive a round trip.
    json.put("recording", recording != null ? recording.toJson() : null);
    json.put("analytics", analytics != null ? analytics.toJson() : null);
    // Throws NullPointerException if options or consent is null, which the parser never produces.
    json.put("options", options.toJson());
    json.put("consent", consent.toJson());

    return json;
  }

  /**
   * The recording block of the reply: whether recording is enabled, the host string it names, and
   * an optional sensitive flag.
   */
  public static final class RecordingSettings implements JsonSerializable {

    public static final RecordingSettingsParser PARSER = new RecordingSettingsParser();
    /**
     * Pairs each JSON key of this block with a JsonName boolean flag. Keep it in step with toJson
     * and the parser when keys change.
     */
    public static final List<JsonName> KEYS = CollectionsKt.listOf(
      new JsonName[]{
        new JsonName("ok", false),
        new JsonName("writerHost", false),
        new JsonName("sensitive", true)
      }
    );

    public final boolean ok;
    public final String writerHost;
    /**
     * A boxed Boolean, so a directly built instance can hold null. toJson writes that as false.
     */
    public final Boolean sensitive;

    public RecordingSettings(boolean ok, String writerHost, Boolean sensitive) {
      this.ok = ok;
      this.writerHost = writerHost;
      this.sensitive = sensitive;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
      JSONObject json = new JSONObject();

      json.put("ok", ok);
      json.put("writerHost", writerHost);
      // A null sensitive is written as false, not dropped, so the key is always present in the
      // output.
      json.put("sensitive", sensitive != null ? sensitive : false);

      return json;
    }

    public static final class RecordingSettingsParser implements JsonMapper<RecordingSettings> {
      @Override
      public RecordingSettings parse(JSONObject json) throws JSONException {
        // getBoolean and getString throw JSONException when ok or writerHost is missing. An
        // incomplete block therefore fails the whole CheckResponse parse.
        final boolean ok = json.getBoolean("ok");
        final String writerHost = json.getString("writerHost");
        // optBoolean without a default yields false for a missing key. After parsing, sensitive is
        // never null: a block without it reads as false.
        final Boolean sensitive = json.optBoolean("sensitive");

        return new RecordingSettings(ok, writerHost, sensitive);
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof RecordingSettings))
        return false;
      RecordingSettings that = (RecordingSettings) o;
      // All three fields take part. Boolean.equals means false and null sensitive are not equal,
      // although toJson writes both as false.
      return this.ok == that.ok && Intrinsics.areEqual(this.writerHost, that.writerHost)
        && Intrinsics.areEqual(sensitive, that.sensitive);
    }

    @Override
    public int hashCode() {
      // A true ok starts the hash at 1. For example, ok=true with null writerHost and null
      // sensitive gives 31*(31*1+0)+0 = 961.
      int result = ok ? 1 : 0;
      result = 31 * result + (writerHost != null ? writerHost.hashCode() : 0);
      result = 31 * result + (sensitive != null ? sensitive.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return
        Strings.startBuilder("RecordingSettings(ok=").append(ok).append(", writerHost=").append(writerHost).append(", sensitive=")
          .append(sensitive).append(")").toString();
    }
  }

  /**
   * The analytics block of the reply: an enabled flag and a host string, both required when the
   * block is present.
   */
  public static final class AnalyticsSettings implements JsonSerializable {

    public static final AnalyticsSettingsParser PARSER = new AnalyticsSettingsParser();
    public static final List<JsonName> KEYS = CollectionsKt.listOf(
      new JsonName[]{
        new JsonName("ok", false),
        new JsonName("writerHost", false)
      }
    );

    public final boolean ok;
    public final String writerHost;

    public AnalyticsSettings(boolean ok, String writerHost) {
      this.ok = ok;
      this.writerHost = writerHost;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
      JSONObject json = new JSONObject();

      json.put("ok", ok);
      json.put("writerHost", writerHost);

      return json;
    }

    public static final class AnalyticsSettingsParser implements JsonMapper<AnalyticsSettings> {
      @Override
      public AnalyticsSettings parse(JSONObject json) throws JSONException {
        // Either missing key throws JSONException, which fails the outer parse even though the
        // analytics block as a whole is optional.
        final boolean ok = json.getBoolean("ok");
        final String writerHost = json.getString("writerHost");

        return new AnalyticsSettings(ok, writerHost);
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof AnalyticsSettings))
        return false;
      AnalyticsSettings that = (AnalyticsSettings) o;
      return this.ok == that.ok && Intrinsics.areEqual(this.writerHost, that.writerHost);
    }

    @Override
    public int hashCode() {
      // ok=false with a null writerHost hashes to 0, the same as an all-default value.
      int result = ok ? 1 : 0;
      result = 31 * result + (writerHost != null ? writerHost.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return Strings.appendTwoStrings(Strings.startBuilder("AnalyticsSettings(ok=").append(ok).append(", writerHost="),
        writerHost, ")");
    }
  }

  /**
   * Recording and capture tuning sent by the server. Six values are required, and three fall back
   * to defaults when absent.
   */
  public static final class SDKOptions implements JsonSerializable {


    public static final SDKOptionsParser PARSER = new SDKOptionsParser();

    /**
     * The JsonName flags and the parser's opt/get choices do not line up one-to-one: recordNetwork
     * is flagged false but read with optBoolean. Check both when editing.
     */
    public static final List<JsonName> KEYS = CollectionsKt.listOf(new JsonName[]{
      new JsonName("storeGroup", false),
      new JsonName("mobileFramerate", false),
      new JsonName("mobileBitrate", false),
      new JsonName("mobileTargetHeight", false),
      new JsonName("maxRecordDuration", false),
      new JsonName("mobileData", false),
      new JsonName("recordNetwork", false),
      new JsonName("canSwitchRenderingMode", true),
      new JsonName("mobileRenderingMode", true)
    });

    public final String storeGroup;
    public final int mobileFramerate;
    public final int mobileBitrate;
    public final int mobileTargetHeight;
    public final int maxRecordDuration;
    public final boolean mobileData;
    public final boolean recordNetwork;
    public final boolean canSwitchRenderingMode;
    /**
     * May be null, both when the key is absent and when the reply holds the text "null".
     */
    public final String mobileRenderingMode;

    public SDKOptions(String storeGroup, int mobileFramerate, int mobileBitrate, int mobileTargetHeight,
                      int maxRecordDuration, boolean mobileData, boolean recordNetwork,
                      boolean canSwitchRenderingMode, String mobileRenderingMode) {
      this.storeGroup = storeGroup;
      this.mobileFramerate = mobileFramerate;
      this.mobileBitrate = mobileBitrate;
      this.mobileTargetHeight = mobileTargetHeight;
      this.maxRecordDuration = maxRecordDuration;
      this.mobileData = mobileData;
      this.recordNetwork = recordNetwork;
      this.canSwitchRenderingMode = canSwitchRenderingMode;
      this.mobileRenderingMode = mobileRenderingMode;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
      JSONObject json = new JSONObject();

      json.put("storeGroup", storeGroup);
      json.put("mobileFramerate", mobileFramerate);
      json.put("mobileBitrate", mobileBitrate);
      json.put("mobileTargetHeight", mobileTargetHeight);
      json.put("maxRecordDuration", maxRecordDuration);
      json.put("mobileData", mobileData);
      json.put("recordNetwork", recordNetwork);
      json.put("canSwitchRenderingMode", canSwitchRenderingMode);
      json.put("mobileRenderingMode", mobileRenderingMode);

      return json;
    }

    public static final class SDKOptionsParser implements JsonMapper<SDKOptions> {
      @Override
      public SDKOptions parse(JSONObject json) throws JSONException {
        // Any of the first six keys missing, or holding a value the library cannot coerce, throws
        // JSONException. getInt truncates a fractional number, so 24.9 becomes 24.
        final String storeGroup = json.getString("storeGroup");
        final int mobileFramerate = json.getInt("mobileFramerate");
        final int mobileBitrate = json.getInt("mobileBitrate");
        final int mobileTargetHeight = json.getInt("mobileTargetHeight");
        final int maxRecordDuration = json.getInt("maxRecordDuration");
        final boolean mobileData = json.getBoolean("mobileData");
        // The defaults differ by key. A reply without either key gives recordNetwork=false and
        // canSwitchRenderingMode=true.
        final boolean recordNetwork = json.optBoolean("recordNetwork", false);
        final boolean canSwitchRenderingMode = json.optBoolean("canSwitchRenderingMode", true);
        // The null default keeps an absent key as a Java null rather than an empty string.
        final String mobileRenderingMode = json.optString("mobileRenderingMode", null);

        // The literal string "null" is turned into a Java null. An explicit JSON null and a
        // missing key therefore end up the same.
        return new SDKOptions(storeGroup, mobileFramerate, mobileBitrate, mobileTargetHeight, maxRecordDuration,
          mobileData, recordNetwork, canSwitchRenderingMode,
          Intrinsics.areEqual(mobileRenderingMode, "null") ? null : mobileRenderingMode);
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof SDKOptions))
        return false;
      SDKOptions that = (SDKOptions) o;
      // Compares all nine fields, the strings through null-safe areEqual and the rest by value.
      return Intrinsics.areEqual(this.storeGroup, that.storeGroup) && this.mobileFramerate == that.mobileFramerate
        && this.mobileBitrate == that.mobileBitrate && this.mobileTargetHeight == that.mobileTargetHeight
        && this.maxRecordDuration == that.maxRecordDuration && this.mobileData == that.mobileData
        && this.recordNetwork == that.recordNetwork && this.canSwitchRenderingMode == that.canSwitchRenderingMode
        && Intrinsics.areEqual(this.mobileRenderingMode, that.mobileRenderingMode);
    }

    @Override
    public int hashCode() {
      // Booleans add 1 or 0 after each 31 multiply. The ints go in unchanged and may overflow,
      // which only wraps the hash.
      int result = storeGroup != null ? storeGroup.hashCode() : 0;
      result = 31 * result + mobileFramerate;
      result = 31 * result + mobileBitrate;
      result = 31 * result + mobileTargetHeight;
      result = 31 * result + maxRecordDuration;
      result = 31 * result + (mobileData ? 1 : 0);
      result = 31 * result + (recordNetwork ? 1 : 0);
      result = 31 * result + (canSwitchRenderingMode ? 1 : 0);
      result = 31 * result + (mobileRenderingMode != null ? mobileRenderingMode.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return Strings.appendTwoStrings(Strings.startBuilder("SDKOptions(storeGroup=").append(storeGroup)
        .append(", mobileFramerate=").append(mobileFramerate)
        .append(", mobileBitrate=").append(mobileBitrate)
        .append(", mobileTargetHeight=").append(mobileTargetHeight)
        .append(", maxRecordDuration=").append(maxRecordDuration)
        .append(", mobileData=").append(mobileData)
        .append(", recordNetwork=").append(recordNetwork)
        .append(", canSwitchRenderingMode=").append(canSwitchRenderingMode)
        .append(", mobileRenderingMode="), mobileRenderingMode, ")");
    }
  }

  /**
   * Three consent switches from the reply, each false unless the server explicitly sends true.
   */
  public static final class Consent implements JsonSerializable {

    public static final ConsentParser PARSER = new ConsentParser();

    /**
     * All three keys are flagged true and read with optBoolean, so an empty consent object is
     * accepted.
     */
    public static final List<JsonName> KEYS = CollectionsKt.listOf(
      new JsonName[]{
        new JsonName("ip", true),
        new JsonName("api", true),
        new JsonName("forms", true),
      }
    );

    public final boolean ip;
    public final boolean api;
    public final boolean forms;

    /**
     * Gives all-false, the same result as parsing an empty consent object.
     */
    public Consent() {
      this.ip = false;
      this.api = false;
      this.forms = false;
    }

    public Consent(boolean ip, boolean api, boolean forms) {
      this.ip = ip;
      this.api = api;
      this.forms = forms;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
      JSONObject json = new JSONObject();

      json.put("ip", ip);
      json.put("api", api);
      json.put("forms", forms);

      return json;
    }

    public static final class ConsentParser implements JsonMapper<Consent> {
      @Override
      public Consent parse(JSONObject json) {
        final boolean ip = json.optBoolean("ip", false);
        final boolean api = json.optBoolean("api", false);
        final boolean forms = json.optBoolean("forms", false);

        return new Consent(ip, api, forms);
      }
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (!(o instanceof Consent))
        return false;
      Consent consent = (Consent) o;
      // Equal only when all three switches match.
      return this.ip == consent.ip && this.api == consent.api && this.forms == consent.forms;
    }

    @Override
    public int hashCode() {
      // Builds the hash like a 3-bit number in base 31. For example, ip=true, api=false,
      // forms=true gives (1*31+0)*31+1 = 962.
      int result = ip ? 1 : 0;
      result = 31 * result + (api ? 1 : 0);
      result = 31 * result + (forms ? 1 : 0);
      return result;
    }

    @Override
    public String toString() {
      return
        Strings.startBuilder("Consent(ip=").append(ip).append(", api=").append(api).append(", forms=").append(forms)
          .append(")").toString();
    }
  }

  /**
   * A raw JsonMapper whose parse returns Object. It assembles a CheckResponse from the whole reply
   * object.
   */
  public static final class CheckResponseParser implements JsonMapper {
    @Override
    public Object parse(JSONObject json) throws JSONException {
      // optJSONObject returns null when the key is missing or not an object, so these two blocks
      // are optional.
      final JSONObject recordingJson = json.optJSONObject("recording");
      final JSONObject analyticsJson = json.optJSONObject("analytics");
      // getJSONObject throws JSONException when the key is missing. Both options and consent are
      // therefore required for any successful parse.
      final JSONObject sdkOptionsJson = json.getJSONObject("options");
      final JSONObject consentJson = json.getJSONObject("consent");

      final CheckResponse resp = new CheckResponse(
        json.optString("vid", null),
        json.optString("visitorUrl", null),
        recordingJson != null ? CheckResponse.RecordingSettings.PARSER.parse(recordingJson) : null,
        analyticsJson != null ? CheckResponse.AnalyticsSettings.PARSER.parse(analyticsJson) : null,
        CheckResponse.SDKOptions.PARSER.parse(sdkOptionsJson),
        CheckResponse.Consent.PARSER.parse(consentJson)
      );
      // Set after construction because the constructor takes neither. A missing ok reads as false,
      // and a missing error stays null.
      resp.ok = json.optBoolean("ok", false);
      resp.error = json.optString("error", null);

      return resp;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof CheckResponse))
      return false;
    CheckResponse that = (CheckResponse) o;
    // Only the six constructor fields are compared. Two responses differing only in ok or error
    // are equal.
    return Intrinsics.areEqual(vid, that.vid) && Intrinsics.areEqual(visitorUrl, that.visitorUrl)
      && Intrinsics.areEqual(recording, that.recording) && Intrinsics.areEqual(analytics, that.analytics)
      && Intrinsics.areEqual(options, that.options) && Intrinsics.areEqual(consent, that.consent);
  }

  @Override
  public int hashCode() {
    // Uses the same six fields as equals, so ok and error do not affect the hash.
    int result = vid != null ? vid.hashCode() : 0;
    result = 31 * result + (visitorUrl != null ? visitorUrl.hashCode() : 0);
    result = 31 * result + (recording != null ? recording.hashCode() : 0);
    result = 31 * result + (analytics != null ? analytics.hashCode() : 0);
    result = 31 * result + (options != null ? options.hashCode() : 0);
    result = 31 * result + (consent != null ? consent.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return
      Strings.startBuilder("CheckResponse(vid=").append(vid).append(", visitorUrl=").append(visitorUrl).append(", recording=").append(recording)
        .append(", analytics=").append(analytics).append(", options=").append(options).append(", consent=").append(consent)
        .append(")").toString();
  }
}
