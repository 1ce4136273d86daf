package keyboard.event;

import app.analytics.event.Event;
import app.json.schema.JsonSerializable;
import app.network.intercept.InterceptedRequest;
import app.session.network.connection.ConnectionEvent;
import util.FormatKt;

import java.util.ArrayList;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Everything one record of a session holds besides its frames: the event timelines, the custom
 * events, the record's timing and the screen and video sizes. Written as the record file that is
 * uploaded as "event_data"; "session_start" and "session_duration" are the record's start and
 * length.
 */
public final class SessionRecordData implements JsonSerializable {
    public final ArrayList<ScreenViewEvent> renderingModes;
    public final ArrayList<ViewEvent> views;
    public final ArrayList<MultiTouchEvent> multitouches;
    public final ArrayList<GestureEvent> gestures;
    public final ArrayList<KeyboardEvent> keyboardEvents;
    public final ArrayList<FocusEvent> selectors;
    public final ArrayList<InterceptedRequest> interceptedRequests;
    public final ArrayList<ConnectionEvent> connectionEvents;
    public final ArrayList<OrientationRecord> orientationEvents;
    public final ArrayList<ModesEvent> trackingModes;
    public final ArrayList<ViewClassRecord> rageClicks;
    public final ArrayList<Event> customEvents;
    public final long recordStart;
    public final long recordDuration;
    public final long videoStart;
    public final float screenWidth;
    public final float screenHeight;
    public final int videoWidth;
    public final int videoHeight;
    public final long renderDuration;
    public final int renderCount;

    public SessionRecordData(ArrayList<ScreenViewEvent> renderingModes, ArrayList<ViewEvent> views,
                             ArrayList<MultiTouchEvent> multitouches, ArrayList<GestureEvent> gestures,
                             ArrayList<KeyboardEvent> keyboardEvents, ArrayList<FocusEvent> selectors,
                             ArrayList<InterceptedRequest> interceptedRequests,
                             ArrayList<ConnectionEvent> connectionEvents,
                             ArrayList<OrientationRecord> orientationEvents, ArrayList<ModesEvent> trackingModes,
                             ArrayList<ViewClassRecord> rageClicks, ArrayList<Event> customEvents,
                             long recordStart, long recordDuration, long videoStart, float screenWidth,
                             float screenHeight, int videoWidth, int videoHeight, long renderDuration,
                             int renderCount) {
        this.renderingModes = renderingModes;
        this.views = views;
        this.multitouches = multitouches;
        this.gestures = gestures;
        this.keyboardEvents = keyboardEvents;
        this.selectors = selectors;
        this.interceptedRequests = interceptedRequests;
        this.connectionEvents = connectionEvents;
        this.orientationEvents = orientationEvents;
        this.trackingModes = trackingModes;
        this.rageClicks = rageClicks;
        this.customEvents = customEvents;
        this.recordStart = recordStart;
        this.recordDuration = recordDuration;
        this.videoStart = videoStart;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.renderDuration = renderDuration;
        this.renderCount = renderCount;
    }

    @SneakyThrows
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("rendering_modes", FormatKt.toJsonArray(renderingModes));
        json.put("views", FormatKt.toJsonArray(views));
        json.put("multitouches", FormatKt.toJsonArray(multitouches));
        json.put("gestures", FormatKt.toJsonArray(gestures));
        json.put("keyboard_events", FormatKt.toJsonArray(keyboardEvents));
        json.put("selectors", FormatKt.toJsonArray(selectors));
        json.put("intercepted_requests", FormatKt.toJsonArray(interceptedRequests));
        json.put("connection_events", FormatKt.toJsonArray(connectionEvents));
        json.put("orientation_events", FormatKt.toJsonArray(orientationEvents));
        json.put("tracking_modes", FormatKt.toJsonArray(trackingModes));
        json.put("rage_clicks", FormatKt.toJsonArray(rageClicks));
        json.put("custom_events", FormatKt.toJsonArray(customEvents));
        json.put("session_start", recordStart);
        json.put("session_duration", recordDuration);
        json.put("video_start", videoStart);
        json.put("screen_width", screenWidth);
        json.put("screen_height", screenHeight);
        json.put("video_width", videoWidth);
        json.put("video_height", videoHeight);
        json.put("render_duration", renderDuration);
        json.put("render_count", renderCount);
        return json;
    }
}
