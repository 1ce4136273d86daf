package app.tracking;

import api.model.EventsRequest;
import app.analytics.event.CustomEvent;
import app.analytics.event.Event;
import app.di.ServiceLocator;
import app.overlay.FileUtil;
import app.overlay.JsonHelper;
import app.overlay.Logger;
import app.overlay.SdkPreferences;
import app.session.SessionInstance;
import app.session.SessionTracker;

import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;
import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;

import org.json.JSONObject;

/**
 * The analytics event tracker: decides which kinds of events the tracking modes let through, keeps
 * the events of the current record until they are flushed, and writes them to the session's files
 * from where they are uploaded.
 */
public final class EventConfig {

    private static final String TAG = "TrackingHandler";

    /**
     * Events not yet written to disk.
     */
    public ArrayList<Event> cachedEvents = new ArrayList<>();

    /**
     * Timed events still running, keyed by event id.
     */
    public Map<String, TimedEvent> timedEvents = new HashMap<>();

    /**
     * Whether the stored tracking modes (prefs EVENT_TRACKING_MODE: FULL_TRACKING's bits, with the bit
     * of each ignored kind cleared) let that kind of event through: FULL_TRACKING asks that nothing is
     * ignored, an IGNORE_x mode that x is not ignored.
     */
    public boolean isEnabled(EventTrackingMode mode) {
        // Codes are compared as unsigned 8-bit values.
        int full = EventTrackingMode.FULL_TRACKING.getCode() & 0xFF;
        int stored = SdkPreferences.getEventTrackingMode() & 0xFF;
        // XOR leaves the bits that this mode clears from FULL_TRACKING. For example, with full
        // 0x0F and a mode 0x0D, bits is 0x02.
        int bits = (mode.getCode() & 0xFF) ^ full;
        if (bits == 0) {
            // FULL_TRACKING itself passes only when the stored modes equal it exactly, meaning
            // nothing is ignored.
            return stored == full;
        }
        return (stored & bits) == bits;
    }

    /**
     * The properties added to every event. Nothing sets global event properties, so they are empty.
     */
    public JSONObject getCommonProperties() {
        return new JSONObject();
    }

    public synchronized void addEvent(Event event) {
        // Locked together with the swap in flushEvents, so an event is never added to a list that
        // is being taken.
        cachedEvents.add(event);
    }

    /**
     * A custom event from the public API, carrying its properties merged with the common ones.
     */
    public void trackEvent(String name, JSONObject properties) {
        addEvent(new CustomEvent(name, -1L, JsonHelper.mergeMaps(CollectionsKt.listOf(properties, getCommonProperties()), false), ""));
    }

    public synchronized ArrayList<Event> getPendingEvents() {
        // A copy, so the caller neither sees later additions nor races with them.
        return new ArrayList<>(cachedEvents);
    }

    /**
     * Ends the timed event: it is recorded as a custom event lasting from its start until now, with
     * the reason as its value.
     */
    public void cancelTimedEvent(String eventId, String reason, JSONObject properties) {
        TimedEvent timedEvent;
        synchronized (this) {
            // Removed under the lock, so two cancels of the same id record it once; the second
            // finds null.
            timedEvent = timedEvents.remove(eventId);
        }
        if (timedEvent == null) {
            return;
        }
        // The duration runs from start to now. For example, a start at 1000 and now at 4500 give
        // 3500 ms.
        addEvent(new CustomEvent(timedEvent.name, System.currentTimeMillis() - timedEvent.startTime,
                JsonHelper.mergeMaps(CollectionsKt.listOf(timedEvent.properties, properties, getCommonProperties()), false), reason));
    }

    /**
     * Writes the pending events of the session's current record, then forgets them: into the events
     * file that the record reads its custom events from, and as an analytics batch that is uploaded
     * (on a crash it is left on disk for the next launch). Nothing is written when the session has
     * analytics off.
     */
    public void flushEvents(boolean isFinal, boolean isCrash, String sessionName) {
        ArrayList<Event> events;
        synchronized (this) {
            // The list is swapped rather than cleared, so events added while writing go to the new
            // list.
            events = cachedEvents;
            cachedEvents = new ArrayList<>();
        }
        SessionInstance session = ServiceLocator.getSessionHandler().getSession(sessionName);
        Logger.debug(LogAspect.PRIVATE, TAG, "flushEvents(): sessionName=[" + sessionName + "] isFinal=[" + isFinal
                + "] isCrash=[" + isCrash + "] events=[" + events.size() + "]");
        // The events were already taken from the cache, so returning here drops them.
        if (events.isEmpty() || session == null || !session.isTrackingEnabled()) {
            return;
        }
        // The record counter picks the record's folder.
        String record = String.valueOf(session.recordCounter);
        String batchName = System.currentTimeMillis() + ".txt";
        // The same events are written twice under one batch name: once for the record and once as
        // the upload batch.
        FileUtil.saveEventsToCache(FileUtil.analyticsFile(false, true, sessionName, record, batchName), events);
        File batch = FileUtil.sessionAnalyticsFile(false, true, sessionName, record, batchName);
        FileUtil.saveEventsToCache(batch, events);
        // After a crash the batch stays on disk and is not uploaded now.
        if (!isCrash) {
            ServiceLocator.getUploadApiHandler().uploadEventsBatch(null, new File[]{batch}, new EventsRequest(events),
                    false, record, sessionName);
        }
    }

    /**
     * The periodic job: writes out what is pending for the current session.
     */
    public void execute() {
        SessionTracker sessionTracker = ServiceLocator.getSessionHandler();
        // With no open session nothing is flushed, and pending events stay cached.
        if (sessionTracker.currentSession != null) {
            flushEvents(false, false, sessionTracker.getSessionName());
        }
    }

    /**
     * A custom event whose duration runs from its start until it ends.
     */
    public static class TimedEvent {
        public String eventId;
        public String name;
        public long startTime;
        public JSONObject properties;
    }
}
