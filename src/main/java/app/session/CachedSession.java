package app.session;

import api.model.CheckResponse;
import api.model.EventsRequest;
import api.model.InitResponse;
import app.activity.tracking.VideoCaptureHandler;
import app.analytics.event.Event;
import app.capture.SessionEventSender;
import app.di.ServiceLocator;
import app.overlay.FileUtil;
import app.overlay.Logger;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * One cached session on disk, covering its settings, per-record init responses, video frames and
 * analytics, uploaded step by step until deleteCachedData removes it.
 */
public class CachedSession {
    public String sessionName;
    public HashMap<String, InitResponse> responses = new HashMap<String, InitResponse>();
    public String pendingKey = null;
    public Set<String> sessionKeys = new HashSet<>();

    public CheckResponse checkResponse;
    // The session id of the last init reply for this session, sent again with the next init.
    public String sid;
    /**
     * Taken from the service locator when the object is built, so every cached session reports
     * back to the same uploader.
     */
    public CachedSessionUploader uploader = ServiceLocator.getCachedSessionUploader();

    public CachedSession(String sessionName) {
        this.loadConfigFiles(sessionName);
     }

    private void loadConfigFiles(String sessionName) {
        this.sessionName = sessionName;

        Logger.debug(LogAspect.PRIVATE, "b", "loadConfigFiles()");

        checkResponse = FileUtil.loadFromCache(FileUtil.sessionInitInfoFile(false, sessionName), CheckResponse.class);

        File settingsDir = FileUtil.sessionSettingFile(true, true, sessionName);
        // Each non-txt file name in the settings folder is a record key; its init response is
        // loaded under that same name.
        File[] files = settingsDir.listFiles(new NonTxtFileFilter());
        int fileLength = files == null ? 0 : files.length;

        for (int i = 0; i < fileLength; i++) {
            InitResponse initResponse = FileUtil.loadFromCache(FileUtil.sessionRecordingInfoFile(false, this.sessionName, files[i].getName()), InitResponse.class);

            Logger.debug(LogAspect.PRIVATE,
                    "b",
                    String.format("Adding initResponses to hash: name=[%s] path=[%s]", files[i].getName(), files[i].getPath())
            );

            // Records whose response fails to load are left out, so checkRecordSettings will ask
            // for them again.
            if(initResponse != null) {
                responses.put(files[i].getName(), initResponse);
            }
        }
    }

    public void deleteCachedData() {
        Logger.debug(LogAspect.PRIVATE, "b", "deleteCachedDataAndNotify()");
        // Deleting the whole session folder and then calling uploadNext is what moves the queue on
        // to the next session.
        FileUtil.deleteFile(FileUtil.sessionPathOf(true, false, sessionName));

        ServiceLocator.getVidHashStore().removeSession(sessionName);

        uploader.uploadNext();
    }

    public void uploadAnalytics() {
        // Analytics are dropped when the check response is present but analytics are missing or
        // not ok, or when the folder has nothing worth handling.
        if( (checkResponse != null && (checkResponse.analytics == null || !checkResponse.analytics.ok))
                || !FileUtil.isWorthHandling(FileUtil.sessionAnalyticsFile(true, false, sessionName))
        ) {
            deleteCachedData();
        } else {
            boolean nothingUploaded = true;

            File[] files = FileUtil.sessionAnalyticsFile(true, true, sessionName).listFiles();
            int fileLength = files == null ? 0 : files.length;

            for (int i = 0; i < fileLength; i++) {
                File file = FileUtil.sessionAnalyticsFile(true, true, sessionName, files[i].getName());

                final ArrayList<Event> eventsList = FileUtil.loadAnalyticsEvents(file);

                // Only the first file that has events is uploaded per call, and empty files are
                // skipped; if no file has events the session is deleted.
                if (eventsList.size() > 0) {
                    nothingUploaded = false;

                    ServiceLocator.getUploadApiHandler().uploadEventsBatch(
                            file,
                            null,
                            new EventsRequest(eventsList),
                            true, files[i].getName(), sessionName
                    );

                     break;
                }
            }

            // Nothing was uploaded, so the cached data can go
            if(nothingUploaded){
                deleteCachedData();
            }
        }
    }

    public void syncUploads() {
        // A session that is not recording, or has no frames folder worth handling, skips video and
        // goes straight to analytics.
        if((checkResponse != null && !checkResponse.isRecording())
            || !FileUtil.isWorthHandling(FileUtil.videoImagesFile(true, false, sessionName))
        ) {
            FileUtil.deleteFile(FileUtil.videoImagesFile(true, false, sessionName));
            uploadAnalytics();
        } else {
            // First: create a video for a record that has none yet
            boolean performedUpdate = false;

            File[] files = FileUtil.videoImagesFile(true, true, sessionName).listFiles();
            int fileLength = files == null ? 0 : files.length;

            for (int i = 0; i < fileLength; i++) {
                String fileName = files[i].getName();

                // Each pass builds at most one missing video and returns, so a later call to
                // syncUploads carries on from there.
                if(!FileUtil.fileExists(FileUtil.sessionRecordVideoFile(false, sessionName, fileName))) {
                    VideoCaptureHandler videoCaptureHandler = ServiceLocator.getVideoCaptureHandler();
                    // Frame folder names must be integer record indexes; any other name makes
                    // parseInt throw.
                    int recordIndex = Integer.parseInt(fileName);
                    ((SessionEventSender) videoCaptureHandler.videoSaver.getValue()).createFramelistVideo(sessionName, true, recordIndex);

                    performedUpdate = true;
                    break;
                }
            }

            if(performedUpdate) {
                return;
            }

            // Second: upload the first video that already exists
            for (int i = 0; i < fileLength; i++) {
                String fileName = files[i].getName();

                if(FileUtil.fileExists(FileUtil.sessionRecordVideoFile(false, sessionName, fileName))) {
                    ServiceLocator.getUploadApiHandler().uploadRecordingData(sessionName, true, fileName);

                    break;
                }
            }
        }
    }

    public final void checkRecordSettings() {
        // Prepare lookupTable
        if(FileUtil.isWorthHandling(FileUtil.videoImagesFile(true, false, sessionName))) {
            // Keys come from both the frame and the analytics folder names; as a set, the same
            // name from both counts once.
            File[] files = FileUtil.videoImagesFile(false, true, sessionName).listFiles();
            int fileLength = files == null ? 0 : files.length;

            for (int i = 0; i < fileLength; i++) {
                Logger.debug(LogAspect.PRIVATE,
                        "b",
                        String.format("Adding video to hash: name=[%s] path=[%s]", files[i].getName(), files[i].getPath())
                );

                this.sessionKeys.add(files[i].getName());
            }
        }

        if(FileUtil.isWorthHandling(FileUtil.sessionAnalyticsFile(true, false, sessionName))) {
            File[] files = FileUtil.sessionAnalyticsFile(true, true, sessionName).listFiles();
            int fileLength = files == null ? 0 : files.length;

            for (int i = 0; i < fileLength; i++) {
                Logger.debug(LogAspect.PRIVATE,
                        "b",
                        String.format("Adding analytics to hash: name=[%s] path=[%s]", files[i].getName(), files[i].getPath())
                );

                this.sessionKeys.add(files[i].getName());
            }
        }

        boolean performedUpdate = false;

        Iterator<String> sessionKeysIterator = this.sessionKeys.iterator();

        while (sessionKeysIterator.hasNext()) {
            String key = sessionKeysIterator.next();

            Logger.debug(LogAspect.PRIVATE,
                    "b",
                    String.format("checkRecordSetting(): checking key=[%s]", key)
            );

            // The first key with no stored init response triggers one initSession and stops here;
            // syncUploads runs only once every key has a response.
            if(!responses.containsKey(key)) {
                Logger.debug(LogAspect.PRIVATE,
                        "b",
                        String.format("checkRecordSetting(): there is no recording setting for key=[%s] ", key)
                );

                ServiceLocator.getRecorderApiHandler().initSession(true, sessionName, key);

                performedUpdate = true;

                break;
            }
        }

        if(performedUpdate) {
            return;
        }

        syncUploads();
    }
}
