package sdk.recorder.core.internal.session.video.capture;

/**
 * Frame rate and bit rate of the recording. The frame rate comes from setup; when setup gave none
 * (or an invalid one) the server may change it.
 */
public final class CaptureSettings {

    public static final int MIN_FRAME_RATE = 1;

    public static final int MAX_FRAME_RATE = 10;

    public static final int DEFAULT_FRAME_RATE = 2;

    /**
     * Whether the server may change the frame rate.
     */
    public static boolean allowFrameRateChange = true;

    public static int frameRate = DEFAULT_FRAME_RATE;

    /**
     * Bit rate of the encoded video in bits per second; 0 until the server sends one.
     */
    public static int bitrate = 0;

    private CaptureSettings() {
    }

    public static int defaultFrameRate() {
        return DEFAULT_FRAME_RATE;
    }

    public static boolean isValidFrameRate(int frameRate) {
        return frameRate >= MIN_FRAME_RATE && frameRate <= MAX_FRAME_RATE;
    }
}
