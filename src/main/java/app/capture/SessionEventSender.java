package app.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import app.activity.tracking.VideoCaptureHandler;
import app.di.ServiceLocator;
import app.overlay.ContextHolder;
import app.overlay.ErrorLogger;
import app.overlay.FileUtil;
import app.overlay.JpegFileFilter;
import app.overlay.Logger;
import app.overlay.SdkPreferences;
import app.overlay.thread.NamedThreadFactory;
import app.sensitive.view.VideoSize;
import app.session.SessionInstance;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import sdk.recorder.core.internal.session.video.capture.CaptureSettings;

/**
 * Turns the JPEG frames of one record into session_record.mp4 (H.264 through MediaCodec, put in an
 * MP4 by MediaMuxer) and writes the video's length in config_duration.txt, then hands the record
 * to upload. Frames are timed by the frame list of the record and scaled to the stored video size.
 */
public final class SessionEventSender {

    public static final String MIME_TYPE = "video/avc";

    public static final long TIMEOUT_US = 10_000L;

    /**
     * Encoding is slow, so records are encoded one after another off the calling thread.
     */
    public static final ExecutorService ENCODER = Executors.newSingleThreadExecutor(new NamedThreadFactory("vencode"));

    private static final String TAG = "SessionEventSender";

    /**
     * Encodes the record in the background. Afterwards a live record is uploaded when its init
     * response is known (otherwise the missing init responses are requested, and their arrival
     * uploads it); a cached record is uploaded right away.
     */
    public void createFramelistVideo(final String sessionKey, final boolean isCachedSession, final int recordIndex) {
        // The executor has one thread, so records are encoded one at a time in the order they were
        // submitted.
        ENCODER.execute(() -> {
            long startTime = System.currentTimeMillis();
            boolean created;
            try {
                created = createVideo(sessionKey, recordIndex);
            } catch (Exception e) {
                ErrorLogger.logException(LogAspect.VIDEO_CAPTURE, TAG, e);
                // Deletes the video file of the record so a failed encode leaves no partial video
                // behind.
                FileUtil.deleteFile(FileUtil.sessionRecordVideoFile(false, sessionKey, String.valueOf(recordIndex)));
                created = false;
            }
            // Without a video, nothing is uploaded and no render time is counted.
            if (!created) {
                return;
            }
            VideoRenderStats.add(System.currentTimeMillis() - startTime);
            if (isCachedSession) {
                ServiceLocator.getUploadApiHandler().uploadRecordingData(sessionKey, true, String.valueOf(recordIndex));
                return;
            }
            SessionInstance session = ServiceLocator.getSessionHandler().getSession(sessionKey);
            // When the session is gone, the video stays on disk and nothing is uploaded from here.
            if (session != null && session.hasInitResponse(recordIndex)) {
                ServiceLocator.getUploadApiHandler().uploadRecordingData(sessionKey, false, String.valueOf(recordIndex));
            } else if (session != null) {
                session.requestMissingRecords();
            }
        });
    }

    /**
     * Writes session_record.mp4 and config_duration.txt of the record. Returns false when the
     * record has no frames.
     */
    public boolean createVideo(String sessionKey, int recordIndex) throws Exception {
        String record = String.valueOf(recordIndex);
        File folder = FileUtil.videoImagesFile(true, false, sessionKey, record);
        List<VideoCaptureHandler.FrameEntry> frames = readFrames(sessionKey, recordIndex, folder);
        if (frames.isEmpty()) {
            Logger.debug(LogAspect.VIDEO_CAPTURE, TAG, "createVideo(): no frames in " + folder.getPath());
            return false;
        }
        VideoSize size = videoSize(new File(folder, frames.get(0).fileName));
        // Integer milliseconds: 10 fps gives 100, 3 fps gives 333.
        int frameInterval = 1000 / frameRate();
        long[] presentationTimes = new long[frames.size()];
        long time = 0L;
        for (int i = 0; i < frames.size(); i++) {
            if (i > 0) {
                // Each frame after the first is placed later by its own duration, floored at 1 ms
                // so times strictly increase; durations 100, 40, 0 give 0, 40, 41.
                time += Math.max(1L, frames.get(i).duration);
            }
            presentationTimes[i] = time;
        }
        // The last frame is shown for one frame interval: times 0, 40, 41 at 10 fps give 141 ms.
        long durationMs = presentationTimes[frames.size() - 1] + frameInterval;
        File videoFile = FileUtil.sessionRecordVideoFile(true, sessionKey, record);
        encode(folder, frames, presentationTimes, size, videoFile);
        FileUtil.writeFile(String.valueOf(durationMs), FileUtil.configDurationFile(true, sessionKey, record));
        Logger.debug(LogAspect.VIDEO_CAPTURE, TAG, "createVideo(): " + frames.size() + " frames, " + size.width + "x"
                + size.height + ", " + durationMs + " ms -> " + videoFile.getPath());
        return true;
    }

    /**
     * The frames of the record in order, from config_raw.txt; when that list is missing, the JPEG
     * files by number, one frame interval apart. Entries whose file is gone are left out.
     */
    public List<VideoCaptureHandler.FrameEntry> readFrames(String sessionKey, int recordIndex, File folder)
            throws Exception {
        List<VideoCaptureHandler.FrameEntry> frames = new ArrayList<>();
        String raw = FileUtil.readFile(FileUtil.configRawFile(false, sessionKey, recordIndex));
        // An empty frame list is treated as a missing one.
        if (raw != null && raw.length() > 0) {
            for (VideoCaptureHandler.FrameEntry entry : VideoCaptureHandler.FrameEntry.fromJsonArray(new JSONArray(raw))) {
                // Entries whose JPEG is gone are dropped; the listed times of the rest stay as
                // they are.
                if (new File(folder, entry.fileName).exists()) {
                    frames.add(entry);
                }
            }
            return frames;
        }
        File[] jpegs = folder.listFiles(JpegFileFilter.instance);
        // A missing or unreadable folder gives no frames, and createVideo then returns false.
        if (jpegs == null) {
            return frames;
        }
        // Sorted by number so 10.jpg comes after 9.jpg; names that are not numbers go last.
        Arrays.sort(jpegs, (first, second) -> Integer.compare(frameNumber(first), frameNumber(second)));
        int frameInterval = 1000 / frameRate();
        long time = 0L;
        for (File jpeg : jpegs) {
            // Frame k is placed at k frame intervals: at 10 fps, 0, 100, 200 ms.
            frames.add(new VideoCaptureHandler.FrameEntry(jpeg.getName(), frameInterval, time));
            time += frameInterval;
        }
        return frames;
    }

    private static int frameNumber(File file) {
        String name = file.getName();
        int dot = name.indexOf('.');
        try {
            return Integer.parseInt(dot >= 0 ? name.substring(0, dot) : name);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * The stored video size (SDK_VIDEO_SIZE); without one, the first frame's size cut to a
     * multiple of 16.
     */
    private static VideoSize videoSize(File firstFrame) {
        VideoSize stored = SdkPreferences.getVideoSize();
        if (stored != null && stored.width > 0 && stored.height > 0) {
            return stored;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(firstFrame.getPath(), options);
        // Cut down to a multiple of 16, at least 16: 1080x2340 gives 1072x2336. This also keeps
        // both sides even, which the 4:2:0 sizes and chroma loops need.
        int width = Math.max(16, options.outWidth - options.outWidth % 16);
        int height = Math.max(16, options.outHeight - options.outHeight % 16);
        return new VideoSize(width, height);
    }

    private static int frameRate() {
        int frameRate = ContextHolder.getAppContext().getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE)
                .getInt("SDK_FRAME_RATE", CaptureSettings.frameRate);
        return CaptureSettings.isValidFrameRate(frameRate) ? frameRate : CaptureSettings.defaultFrameRate();
    }

    private static void encode(File folder, List<VideoCaptureHandler.FrameEntry> frames, long[] presentationTimes,
                               VideoSize size, File videoFile) throws Exception {
        int width = size.width;
        int height = size.height;
        MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
        MediaMuxer muxer = null;
        try {
            int colorFormat = colorFormat(codec);
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            format.setInteger(MediaFormat.KEY_BIT_RATE,
                    CaptureSettings.bitrate > 0 ? CaptureSettings.bitrate : width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate());
            // A key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(videoFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Muxing muxing = new Muxing(muxer);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Full luma plus two quarter-size chroma planes: 720x1280 gives 1,382,400 bytes.
            byte[] yuv = new byte[width * height * 3 / 2];
            int[] argb = new int[width * height];
            for (int i = 0; i < frames.size(); i++) {
                Bitmap bitmap = loadFrame(new File(folder, frames.get(i).fileName), width, height);
                bitmap.getPixels(argb, 0, width, 0, 0, width, height);
                // Waiting for an input buffer drains output in between, so a full output queue
                // cannot stall the encoder.
                int inputIndex = dequeueInput(codec, muxing, info);
                int length = fillInput(codec, inputIndex, colorFormat, argb, yuv, width, height);
                // MediaCodec times are in microseconds, the frame times in milliseconds.
                codec.queueInputBuffer(inputIndex, 0, length, presentationTimes[i] * 1000L, 0);
                drain(codec, muxing, info, false);
            }
            // End of stream is an empty buffer with the flag, stamped with the last frame's time.
            int inputIndex = dequeueInput(codec, muxing, info);
            codec.queueInputBuffer(inputIndex, 0, 0, presentationTimes[frames.size() - 1] * 1000L,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(codec, muxing, info, true);
            // Without any output format or sample the muxer never started, and stop() would throw;
            // the exception makes the caller delete the video.
            if (!muxing.started) {
                throw new IllegalStateException("Encoder produced no video");
            }
            muxer.stop();
        } finally {
            // Both are released even when encoding fails; the muxer is null if the failure came
            // before it was created.
            codec.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /**
     * The frame as a bitmap of the video size; a frame of another size is scaled to it.
     */
    private static Bitmap loadFrame(File file, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            // An undecodable frame becomes a blank bitmap, so the frame count and timing stay as
            // listed.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    /**
     * The encoder's own YUV 4:2:0 layout: flexible when offered, else semi-planar, else planar.
     */
    private static int colorFormat(MediaCodec codec) {
        try {
            int[] formats = codec.getCodecInfo().getCapabilitiesForType(MIME_TYPE).colorFormats;
            int[] preferred = {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar};
            for (int candidate : preferred) {
                for (int format : formats) {
                    if (format == candidate) {
                        return format;
                    }
                }
            }
        } catch (RuntimeException e) {
            // No capability list: the flexible layout is the one every encoder accepts.
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
    }

    private static int dequeueInput(MediaCodec codec, Muxing muxing, MediaCodec.BufferInfo info) {
        int index;
        while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(codec, muxing, info, false);
        }
        return index;
    }

    /**
     * Converts the ARGB pixels to YUV 4:2:0 (BT.601) into the input, through its Image when the
     * encoder gives one, else as semi-planar (NV12) or planar (I420) bytes. Returns the bytes
     * written.
     */
    private static int fillInput(MediaCodec codec, int index, int colorFormat, int[] argb, byte[] yuv, int width,
                                 int height) {
        Image image = colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
                ? codec.getInputImage(index) : null;
        if (image != null) {
            Image.Plane[] planes = image.getPlanes();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = argb[y * width + x];
                    putPlane(planes[0], x, y, luma(pixel));
                    // One chroma sample per 2x2 block, taken from its top-left pixel.
                    if ((x & 1) == 0 && (y & 1) == 0) {
                        putPlane(planes[1], x / 2, y / 2, chromaU(pixel));
                        putPlane(planes[2], x / 2, y / 2, chromaV(pixel));
                    }
                }
            }
            return width * height * 3 / 2;
        }
        // Every format other than planar, including flexible without an Image, is written as
        // semi-planar.
        boolean semiPlanar = colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                yuv[y * width + x] = (byte) luma(pixel);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // For width 4, pixel (2,2) gives chroma index 1*2+1 = 3.
                    int chromaIndex = (y / 2) * (width / 2) + x / 2;
                    if (semiPlanar) {
                        // NV12: U and V interleaved after the luma plane.
                        yuv[frameSize + chromaIndex * 2] = (byte) chromaU(pixel);
                        yuv[frameSize + chromaIndex * 2 + 1] = (byte) chromaV(pixel);
                    } else {
                        // I420: a whole U plane, then the V plane a quarter frame further on.
                        yuv[frameSize + chromaIndex] = (byte) chromaU(pixel);
                        yuv[frameSize + frameSize / 4 + chromaIndex] = (byte) chromaV(pixel);
                    }
                }
            }
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        // clear() resets the position, so the frame is written from the start of the buffer.
        buffer.clear();
        buffer.put(yuv);
        return yuv.length;
    }

    private static void putPlane(Image.Plane plane, int x, int y, int value) {
        // Absolute put by row and pixel stride; interleaved chroma planes have a pixel stride of
        // 2.
        plane.getBuffer().put(y * plane.getRowStride() + x * plane.getPixelStride(), (byte) value);
    }

    private static int luma(int pixel) {
        int r = (pixel >> 16) & 0xFF;
        int g = (pixel >> 8) & 0xFF;
        int b = pixel & 0xFF;
        // White (255, 255, 255): (220*255 + 128) >> 8 = 219, plus 16 gives 235.
        return ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
    }

    private static int chromaU(int pixel) {
        int r = (pixel >> 16) & 0xFF;
        int g = (pixel >> 8) & 0xFF;
        int b = pixel & 0xFF;
        // For gray pixels the weights add up to 0, so white and black both give 128.
        return ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
    }

    private static int chromaV(int pixel) {
        int r = (pixel >> 16) & 0xFF;
        int g = (pixel >> 8) & 0xFF;
        int b = pixel & 0xFF;
        return ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
    }

    /**
     * Moves the encoded output into the muxer; with endOfStream it waits for the last buffer.
     */
    private static void drain(MediaCodec codec, Muxing muxing, MediaCodec.BufferInfo info, boolean endOfStream) {
        int idleTries = 0;
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // Mid-stream, an empty wait returns so more input is fed; at the end, 500 tries of 10
            // ms allow about 5 s of silence.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At the end the encoder may still be working; give up only after a long silence
                if (!endOfStream || ++idleTries > 500) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                muxing.start(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Codec config data is not written as a sample; the muxer gets it through the
                    // output format.
                    info.size = 0;
                }
                if (info.size > 0 && output != null) {
                    if (!muxing.started) {
                        // Starts the muxer if data arrives before the format-changed event.
                        muxing.start(codec.getOutputFormat());
                    }
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxing.muxer.writeSampleData(muxing.track, output, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    /**
     * The muxer with its one video track, started once the encoder's output format is known.
     */
    private static final class Muxing {

        final MediaMuxer muxer;

        int track = -1;

        boolean started;

        Muxing(MediaMuxer muxer) {
            this.muxer = muxer;
        }

        void start(MediaFormat format) {
            // A track can only be added before the muxer starts, so later calls are ignored.
            if (started) {
                return;
            }
            track = muxer.addTrack(format);
            muxer.start();
            started = true;
        }
    }
}
