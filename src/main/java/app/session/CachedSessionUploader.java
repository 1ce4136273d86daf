package app.session;

import androidx.annotation.NonNull;

import api.model.CheckResponse;
import app.di.ServiceLocator;
import app.overlay.FileUtil;
import app.overlay.Logger;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.util.ArrayList;

/**
 * Drives upload of cached sessions one at a time: uploadNext starts the next pending name, and
 * each CachedSession calls back here when it finishes or fails.
 */
public class CachedSessionUploader {
    public final String logTag = CachedSessionUploader.class.getSimpleName();
    public ArrayList<String> pendingSessions;

    public CachedSession cachedSession;

    public boolean uploadInProgress = false;

    public SessionTracker sessionTracker = ServiceLocator.getSessionHandler();

    public void setCheckResponse(@NonNull CheckResponse checkResponse) {
        Logger.debug(LogAspect.PRIVATE, logTag, "setCheckResponse()");

        if (cachedSession != null) {
            cachedSession.checkResponse = checkResponse;

            FileUtil.saveJson(checkResponse.toJson(), FileUtil.sessionInitInfoFile(true, cachedSession.sessionName));
        }

    }

    /**
     * On success the session's files are deleted, which in turn starts the next pending session;
     * on failure the session tries its remaining uploads again.
     */
    public void recordingDataUploaded(boolean success) {
        Logger.debug(LogAspect.PRIVATE, logTag, "recordingDataUploaded()");

        if (cachedSession != null) {
            if (success) {
                cachedSession.deleteCachedData();
            } else {
                cachedSession.syncUploads();
            }
        }
    }

    public final void processCachedSession(@NonNull String sessionName) {
        Logger.debug(LogAspect.PRIVATE, logTag, String.format("processCachedSession(): would handle sessionName=[%s]", sessionName));

        cachedSession = new CachedSession(sessionName);

        // Without a stored check response the settings are requested first; setCheckResponse is
        // where the result is saved for this session.
        if (cachedSession.checkResponse == null) {
            // Need check response data for session
            ServiceLocator.getRecorderApiHandler().checkSettings(true, cachedSession.sessionName);
        } else {
            cachedSession.checkRecordSettings();
        }
    }

    /**
     * Takes sessions from the front of the list, so they are processed in list order; a null or
     * empty list does nothing.
     */
    public void uploadNext() {
        if(pendingSessions != null) {
            if(pendingSessions.size() > 0) {
                processCachedSession(pendingSessions.remove(0));
            }
        }
    }


    // The analytics batch of the cached session is done; the next one is uploaded, or the session
    // is deleted when none is left.
    public void analyticsDataUploaded() {
        if (cachedSession != null) {
            cachedSession.uploadAnalytics();
        }
    }

    public void onUploadError() {
        Logger.debug(LogAspect.PRIVATE, logTag, "uploadError()");
        uploadNext();
    }
}
