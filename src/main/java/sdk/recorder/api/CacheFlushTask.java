package sdk.recorder.api;

public final class CacheFlushTask implements Runnable {
  public final RecorderApiHandler request;
  public final String vid;


  public CacheFlushTask(RecorderApiHandler request, String vid) {
    this.request = request;
    this.vid = vid;
  }

  @Override
  public final void run() {
    // Skips the update when no recording is active or the session is paused, so the visitor id is
    // kept only while recording runs.
    if (request.getSession().getRecordingId() == null || request.getSession().isPaused()) return;

    request.getSession().setVid(vid);
  }
}
