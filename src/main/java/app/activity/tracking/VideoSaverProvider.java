/*
 * Zero-argument function that builds a new SessionEventSender on every invoke.
 * VideoCaptureHandler's Lazy calls it once and reuses that sender to request frame-list videos.
 */
package app.activity.tracking;

import app.capture.SessionEventSender;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class VideoSaverProvider extends Lambda<SessionEventSender> implements Function0<SessionEventSender> {

    public static final VideoSaverProvider INSTANCE = new VideoSaverProvider();

    public VideoSaverProvider() {
        super(0);
    }

    @Override
    public SessionEventSender invoke() {
        return new SessionEventSender();
    }
}
