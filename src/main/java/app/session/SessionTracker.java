package app.session;

import android.app.Activity;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import api.model.CheckResponse;
import api.model.InitResponse;
import app.activity.view.ViewNameUtils;
import app.di.ServiceLocator;
import core.http.HttpClient;
import app.http.request.HttpRequestExecutor;
import app.overlay.FileUtil;
import app.overlay.Logger;
import app.overlay.SdkPreferences;
import app.session.network.NetworkMonitor;
import app.tracking.EventConfig;
import app.visitor.VisitorStore;

import com.smartlook.sdk.smartlook.R;
import com.smartlook.sdk.smartlook.SmartlookNamedController;
import com.smartlook.sdk.smartlook.analytics.event.annotations.EventTrackingMode;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType;
import com.smartlook.sdk.smartlook.integrations.IntegrationListener;
import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class tracks current session and provides access to information specific for the current session.
 */
public class SessionTracker {
    public final String logTag = SessionTracker.class.getSimpleName();

    public SessionInstance currentSession;
    /**
     * Keyed by session name; getSession looks here first and falls back to the current session.
     */
    public HashMap<String, SessionInstance> closedSessions = new HashMap<>();
    /**
     * Index 0 is for the session URL, index 1 for the visitor URL; readyIds keeps the last URLs
     * passed to the listener so they are not reported twice.
     */
    public String sentIds[] = { null, null };
    public String readyIds[] = { null, null };
    public int rotation;

    public IntegrationListener integrationListener = null;

    public List<WeakReference<View>> blacklistedViews = new ArrayList<>();
    public List<WeakReference<View>> whitelistedViews = new ArrayList<>();
    public Set<Class> blacklistedClasses = new HashSet<>();
    public EventConfig eventTracker = ServiceLocator.getEventConfig();
    public VisitorStore visitorStore = ServiceLocator.getVisitorStore();

    public SessionTracker() {
        blacklistedClasses.add(EditText.class);
        blacklistedClasses.add(WebView.class);
    }

    public void applyCheckResponse(@NonNull CheckResponse checkResponse) {
        if (currentSession == null) {
            return;
        }
        String url = checkResponse.visitorUrl;
        // The literal string "null" is treated the same as a missing URL.
        if (url != null && !url.equals("null")) {
            if (!url.equals(sentIds[1])) {
                visitorStore.updateVisitor(url, null);
                sentIds[1] = url;
            }
            if (!url.equals(readyIds[1]) && integrationListener != null) {
                integrationListener.onVisitorReady(url);
                readyIds[1] = url;
            }
        }
        currentSession.checkResponse = checkResponse;
        FileUtil.saveJson(checkResponse.toJson(), FileUtil.sessionInitInfoFile(true, currentSession.sessionName));

        // When tracking is off, the analytics and event files of the current session are deleted
        // and the in-memory event list is cleared.
        if (!currentSession.isTrackingEnabled()) {
            // Tracking is disabled: drop the recorded analytics
            EventConfig eventConfig = ServiceLocator.getEventConfig();
            String sessionName = getSessionName();
            FileUtil.deleteFile(FileUtil.sessionAnalyticsFile(true, false, sessionName));
            FileUtil.deleteFile(FileUtil.analyticsFile(true, false, sessionName));
            eventConfig.cachedEvents = new ArrayList<>();
        }
    }

    /**
     * Matches by equals on the referenced view and removes only the first match; cleared
     * references are skipped rather than removed.
     */
    public final void removeWeakView(View view, List<WeakReference<View>> views) {
        for (int q = 0; q < views.size(); q++) {
            if (views.get(q).get() != null && views.get(q).get().equals(view)) {
                views.remove(q); //It is no problem to remove during iteration, we return ASAP
                return;
            }
        }
    }

    public void trackFragment(Fragment f, ViewState vs, boolean e) {
        String customName;
        if (f instanceof SmartlookNamedController) {
            customName = ((SmartlookNamedController) f).getCustomName();
        } else {
            // Name order is the name from the controller interface, then the view tag lookup, then
            // the class simple name, and finally "unknown".
            customName = ViewNameUtils.Companion.getCustomName(R.id.smartlook_custom_controller_name, f.getView(), 3);
            if (customName == null) {
                Class fragmentClass = f.getClass();
                if (fragmentClass != null) {
                    customName = fragmentClass.getSimpleName();
                } else {
                    customName = null;
                }
            }
            if (customName == null) {
                customName = "unknown";
            }
        }
        trackView(customName, ViewType.FRAGMENT, vs, e);
    }

    /**
     * Assigns a listener to the session.
     *
     * @param listener Smartlook integration listener.
     */
    public void setIntegrationListener(IntegrationListener listener) {
        // Both URLs are reset so a new listener is given the stored URLs again, even if an earlier
        // listener already got them.
        readyIds[0] = readyIds[1] = null;
        integrationListener = listener;
        if (listener == null) {
            return;
        }
        String sessionUrl = SdkPreferences.getDashboardSessionUrl();
        String visitorUrl = SdkPreferences.getDashboardVisitorUrl();
        if (sessionUrl != null) {
            listener.onSessionReady(sessionUrl);
            readyIds[0] = sessionUrl;
        }
        if (visitorUrl != null) {
            listener.onVisitorReady(visitorUrl);
            readyIds[1] = visitorUrl;
        }
    }


    public void closeSession(String closeReason) {
        Logger.debug(LogAspect.PRIVATE, this.logTag, "Closing session");
        if (currentSession == null) {
            return;
        }

        // Read before currentSession is cleared below, because getSessionName returns "" once it
        // is null.
        String sessionName = getSessionName();

        EventConfig eventConfig = ServiceLocator.getEventConfig();
        Logger.debug(LogAspect.PRIVATE, "TrackingHandler", "Canceling all timed events because of: " + closeReason);
        // Cancels by event id while iterating a copy of timedEvents, because cancelTimedEvent
        // removes entries from the map itself.
        for (EventConfig.TimedEvent timedEvent : new ArrayList<>(eventConfig.timedEvents.values())) {
            String eventId = timedEvent.eventId;
            eventConfig.cancelTimedEvent(eventId, closeReason, null);
        }

        ServiceLocator.getEventConfig().flushEvents(
                true,
                closeReason.equals("crash"),
                sessionName
        );

        InitResponse initResponse = SdkPreferences.getInitResponse();

        if (initResponse != null) {
            initResponse.playUrl = null;

            SdkPreferences.saveInitResponse(initResponse);
        }

        // After this line the session can only be reached through closedSessions.
        closedSessions.put(currentSession.sessionName, currentSession);

        currentSession = null;

        Logger.debug(LogAspect.PRIVATE, this.logTag, "Session cleaned");

        Iterator hmIterator = closedSessions.entrySet().iterator();

        // Iterate through the HashMap
        while (hmIterator.hasNext()) {
            HashMap.Entry mapElement = (HashMap.Entry) hmIterator.next();

            Logger.debug(LogAspect.PRIVATE,
                    this.logTag,
                    String.format("Session cleaned: hashmapObjects=[%s]", mapElement.getValue().toString())
            );
        }

        ServiceLocator.getVideoCaptureHandler().stopVideoCaptureAndCreateVideo(closeReason.equals("crash"), sessionName, true);

        HttpClient sessionHttpClient = ServiceLocator.getHttpClient();

        // The executor is shut down and set to null, so the next session has to supply a new one.
        HttpRequestExecutor executor = sessionHttpClient.executor;
        if (executor != null) {
            executor.shutdown();
        }
        sessionHttpClient.executor = null;

        // Release the network callback
        NetworkMonitor networkMonitor = ServiceLocator.getNetworkMonitor();
        // The callback is only unregistered on API 24 and above; any exception, such as the
        // callback never having been registered, is ignored.
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                networkMonitor.connectivityManager.getValue().unregisterNetworkCallback(networkMonitor.networkCallback);
            } catch (Exception ignored) {
            }
        }

        visitorStore.clearVisitor();
    }

    public void trackView(String name, ViewType type, ViewState state, boolean ignoreNavigation) {
        // ignoreNavigation=true needs FULL_TRACKING to be enabled, false needs
        // IGNORE_NAVIGATION_INTERACTION; the view is recorded only if that mode is on.
        EventTrackingMode eventTrackingMode = ignoreNavigation ? EventTrackingMode.FULL_TRACKING : EventTrackingMode.IGNORE_NAVIGATION_INTERACTION;

        if(this.currentSession != null && eventTracker.isEnabled(eventTrackingMode)) {
            this.currentSession.recordView(name, type, state, ignoreNavigation);
        }
    }

    public SessionInstance getSession(String trackingName) {
        SessionInstance session = this.closedSessions.get(trackingName);

        return session != null ? session : currentSession;
    }

    public void finishSession(String sessionName) {
        // Requires a current session; settings are requested first if there is no check response
        // yet.
        if(currentSession.checkResponse == null) {
            ServiceLocator.getRecorderApiHandler().checkSettings(false, currentSession.sessionName);
        } else {
            currentSession.requestMissingRecords();
        }
    }

    public Activity getCurrentActivity() {
        return currentSession.weakActivity == null ? null : currentSession.weakActivity.get();
    }

    /**
     * Returns the rotation of device.
     *
     * @return Rotation of the device in degrees <br/> {0,90,180,270}
     */
    public int getRotation() {
        int rotation = this.rotation;
        if (currentSession != null) {
            if (currentSession.orientationEvents.size() > 0) {
                // Uses the latest orientation event, for example ROTATION_90 gives 90 degrees;
                // unknown values and an empty list give 0.
                int orientation = currentSession.orientationEvents.get(currentSession.orientationEvents.size() - 1).orientation;
                switch (orientation) {
                    case Surface.ROTATION_0:
                        rotation = 0;
                        break;
                    case Surface.ROTATION_90:
                        rotation = 90;
                        break;
                    case Surface.ROTATION_180:
                        rotation = 180;
                        break;
                    case Surface.ROTATION_270:
                        rotation = 270;
                        break;
                    default:
                        rotation = 0;
                        break;
                }
            } else {
                rotation = 0;
            }
            // The last value is kept, so with no session the previous rotation is returned.
            this.rotation = rotation;
        }
        return rotation;
    }

    /**
     * Returns the initial startTime of currentSession.
     *
     * @return the initial start time of currentSession or 0 if session is null.
     */
    public long getSessionStartTime() {
        return currentSession == null ? 0 : currentSession.start;
    }

    public String getSessionName() {
        if (currentSession == null) {
            return "";
        }
        return currentSession.sessionName;
    }

    public boolean isSessionActive() {
        if (currentSession == null) {
            return false;
        }
        return currentSession.isTrackingEnabled();
    }

    /**
     * True while the current session is closing or when closed sessions wait; with no current
     * session only the closed sessions count.
     */
    public boolean hasRecordedSessions() {
        return (currentSession != null && currentSession.isClosing) ||
                this.closedSessions.size() > 0;
    }

    public SessionInstance getUnnamedSession() {
        // Looks up the name "", but with no closed session of that name this falls back to the
        // current session, so it can be non-null even without an unnamed session.
        return getSession("");
    }

    public boolean hasUnnamedSession() {
        return getUnnamedSession() != null;
    }

    public boolean isRecording() {
        if (currentSession == null) {
            return false;
        }
        return currentSession.isReadyToRecord();
    }
}
