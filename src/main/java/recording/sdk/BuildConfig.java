package recording.sdk;

import android.graphics.Color;

import java.util.Collections;
import java.util.List;

import app.activity.tracking.VideoCaptureHandler;
import app.overlay.DisplayUtils;

/**
 * Build-time constants of the SDK: its flavours, the bounds of a record's duration and the sizes and colour
 * the renderers draw with.
 */
public final class BuildConfig {

    private BuildConfig() {
    }

    /** Flavours this build belongs to. */
    public static final List<String> flavors = Collections.singletonList("nativeapp");

    /** Bounds (ms) a server-given record duration must fall in to be used. */
    public static final long minRecordDuration = 10_000L;
    public static final long maxRecordDuration = 600_000L;

    /** Record duration (ms) used when the server gives none or one out of bounds. */
    public static final long defaultRecordDuration = VideoCaptureHandler.MAX_BATCH_DURATION_MS;

    /** A batch younger than this (ms) keeps going under a new screen name. */
    public static final long minBatchInterval = 1_000L;

    /** Fill colour of frames that are not rendered. */
    public static final int screenshotColor = Color.DKGRAY;

    /** Size (px) of the icons drawn on wireframe views. */
    public static final float iconSize = DisplayUtils.dpToPx(24f);

    /** Corner radius (px) of wireframe lines. */
    public static final float cornerRadius = DisplayUtils.dpToPx(4f);

    /** Stroke width (px) of wireframe outlines. */
    public static final float strokeWidth = DisplayUtils.dpToPx(1f);
}
