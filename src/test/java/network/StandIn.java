package network;

import android.app.Activity;
import android.widget.TextView;

import app.di.ServiceLocator;
import app.overlay.ContextHolder;
import app.overlay.FileUtil;
import app.session.SessionInstance;
import recording.sdk.SmartlookCore;
import stubs.RecorderServerStub;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

/** Shared by the server tests: the stand-in server, the SDK set up against it as an app does, an app's screen. */
final class StandIn {
    private StandIn() {
    }

    /** Starts the stand-in on the port (0: a free one), points the SDK's REST base URL at it and trusts it. */
    static RecorderServerStub startServer(int port) throws Exception {
        RecorderServerStub server = new RecorderServerStub(port);
        System.setProperty("sdk.rest.baseUrl", server.baseUrl());
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientSslContext().getSocketFactory());
        return server;
    }

    /** Sets the SDK up as an app does (fps 0: the server's frame rate applies). */
    static void setUpSdk() {
        // 50,000 free 4 KiB blocks are about 195 MB, well over the storage guard's 50 MB minimum,
        // so recording can write.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100_000, 50_000, 50_000);
        // Robolectric's encoder: input buffers that hold a whole frame, a few bytes of output per frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(4 << 20, 1 << 12, (in, out) -> {
            // Copies only what fits the output, so each output buffer holds at most the start of a
            // frame.
            byte[] sample = new byte[Math.min(in.remaining(), out.remaining())];
            in.get(sample);
            out.put(sample);
        }));
        ContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        // key1 is the key the server tests check for.
        SmartlookCore.INSTANCE.setup2(SmartlookCore.INSTANCE.buildSetupOptions(
                "{\"ApiKey\":\"key1\",\"Fps\":0,\"StartNewSession\":false,\"StartNewSessionAndUser\":false}").build());
    }

    /**
     * The server comes first, so its base URL and certificate are in place before the SDK is set
     * up.
     */
    static RecorderServerStub setUp() throws Exception {
        RecorderServerStub server = startServer(0);
        setUpSdk();
        return server;
    }

    /** An app's screen, shown: the SDK starts its session on resume. */
    static ActivityController<Activity> show() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        // A view to draw, so captured frames have content.
        controller.get().setContentView(new TextView(controller.get()));
        // visible() attaches the window's views so they can be drawn.
        return controller.start().resume().visible();
    }

    /** Shows a screen until the session has its first record's init and a few frames, then leaves the app. */
    static SessionInstance record() throws InterruptedException {
        ActivityController<Activity> app = show();
        SessionInstance session = session();
        // The result is ignored: a session that never gets its sid fails in the caller's asserts.
        await(20_000, () -> session.sid != null);
        awaitFrames(session);
        // Leaving the app ends the session, which starts its uploads.
        app.pause().stop();
        return session;
    }

    /** Waits until the session's first record has a few frames on disk. */
    static void awaitFrames(SessionInstance session) throws InterruptedException {
        File frames = FileUtil.videoImagesFile(false, false, session.sessionName, "0");
        // list() is null until the folder exists; at least 3 .jpg frames are needed.
        await(20_000, () -> frames.list((dir, name) -> name.endsWith(".jpg")) != null
                && frames.list((dir, name) -> name.endsWith(".jpg")).length >= 3);
    }

    static SessionInstance session() {
        // Null once the session has ended.
        return ServiceLocator.getSessionHandler().currentSession;
    }

    static File sessionFolder(String sessionName) {
        return new File(FileUtil.sessionsRootPath, sessionName);
    }

    /** Runs main-looper posts (HTTP callbacks, delayed retries) until the condition holds; false when time is up. */
    static boolean await(long ms, BooleanSupplier condition) throws InterruptedException {
        // The deadline is on the wall clock, not on the looper's clock.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Robolectric runs main-looper posts only when the looper is idled; without this,
            // callbacks and delayed retries would never run.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // A real-time sleep so the SDK's worker threads make progress between polls.
            Thread.sleep(20);
        }
        return true;
    }
}
