package sdk.recorder.api;

import app.upload.api.UploadApiHandler;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.util.Strings;
import app.session.CachedSessionUploader;
import app.overlay.FileComparator;
import app.overlay.FileUtil;
import app.overlay.Logger;

public final class VideoUploadTask implements Runnable {
  public final UploadApiHandler.Callback callback;

  public VideoUploadTask(UploadApiHandler.Callback callback) {
    this.callback = callback;
  }

  @Override
  public final void run() {
    UploadApiHandler uploadApiHandler = callback.uploadApiHandler;
    String sessionId = callback.sessionId;
    boolean isCachedSession = callback.isCachedSession;
    String recordingId = callback.recordingId;

    // Both paths are built from the same session and recording ids, so the images folder and data
    // file removed below belong to this one recording.
    File videoFolder = FileUtil.videoImagesFile(true, false, sessionId, recordingId);
    File sessionDbFile = FileUtil.sessionFile(true, false, sessionId, recordingId);

    FileUtil.deleteFile(videoFolder);
    FileUtil.deleteFile(sessionDbFile);
    Logger.debug(LogAspect.PRIVATE, "UploadApiHandler",
      Strings.startBuilder("videoFolderPath=[").append(videoFolder.getPath()).append(']').toString());

    // A live session's upload (flag false) triggers a one-time scan for other cached sessions; a
    // cached session's upload only reports completion.
    if (!isCachedSession) {
      uploadApiHandler.cleanUpSession(sessionId);

      if (uploadApiHandler.getSessionStore().findSession(sessionId) != null) {
        CachedSessionUploader cachedSessionUploader = uploadApiHandler.getCachedSessionUploader();
        // Collect the cached sessions other than the current one, only once
        if (!cachedSessionUploader.uploadInProgress) {
          // The flag is set before the scan, so a missing directory or a failed listing still
          // counts as checked and the scan is not repeated.
          cachedSessionUploader.uploadInProgress = true;
          File sessionsDir = new File(FileUtil.sessionsRootPath);
          if (sessionsDir.exists()) {
            File[] files = sessionsDir.listFiles();
            // listFiles returns null on an I/O error; the id list then stays unset and
            // uploadNext still runs.
            if (files != null) {
              // Oldest first, so the sessions are uploaded in the order they were recorded.
              Arrays.sort(files, new FileComparator());
              cachedSessionUploader.pendingSessions = new ArrayList<>();
              for (File file : files) {
                Logger.debug(LogAspect.PRIVATE, cachedSessionUploader.logTag,
                  String.format("checkCachedSessions(): looking at file=[%s]", file.getName()));
                // Each file name is taken as a session id, and the current session is left out so
                // it is not handled as cached.
                if (!file.getName().equals(cachedSessionUploader.sessionTracker.getSessionName())) {
                  cachedSessionUploader.pendingSessions.add(file.getName());
                }
              }
            }
          }
          cachedSessionUploader.uploadNext();
        }
      }
    } else {
      uploadApiHandler.getCachedSessionUploader().recordingDataUploaded(false);
    }
  }
}
