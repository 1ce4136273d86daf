package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewState;
import com.smartlook.sdk.smartlook.analytics.video.model.annotation.ViewType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.overlay.ContextHolder;
import recording.sdk.SmartlookCore;
import stubs.RecorderServerStub;

/**
 * A small app that sets the recording SDK up as its host would, uses its screen for a while, stops recording and
 * prints the session URL and what the server stand-in received for that session.
 * Options (property record.options: a file, or the JSON itself): the SDK's setup options (ApiKey, Fps,
 * StartNewSession, StartNewSessionAndUser, UseAdaptiveFramerate) and, for this app, RenderingMode,
 * RenderingModeOption (set after setup) and Seconds (how long the screen is used).
 * Server: the stand-in is started here, unless sdk.rest.baseUrl names one started apart (its certificate then in
 * the property record.cert).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordSession {

    /** The app's screen: a title, a text field and a button that counts its presses. */
    public static final class FormActivity extends Activity {
        /**
         * Package-private so the test can read what was typed and pressed.
         */
        EditText name;
        Button send;
        int presses;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("Order");
            name = new EditText(this);
            name.setHint("Name");
            send = new Button(this);
            send.setText("Send");
            send.setOnClickListener(v -> presses++);
            layout.addView(title);
            layout.addView(name);
            layout.addView(send);
            setContentView(layout);
        }
    }

    @Test
    public void record() throws Exception {
        String options = System.getProperty("record.options",
                "{\"ApiKey\":\"example-key\",\"Fps\":2,\"StartNewSession\":true,\"StartNewSessionAndUser\":false}");
        if (new File(options).isFile()) {
            // As in the script option, an existing file is read; otherwise the value is the JSON
            // itself.
            options = new String(Files.readAllBytes(new File(options).toPath()), StandardCharsets.UTF_8);
        }
        JSONObject given = new JSONObject(options);
        RecorderServerStub stub = null;
        SSLContext tls;
        if (System.getProperty("sdk.rest.baseUrl") == null) {
            stub = new RecorderServerStub(0);
            System.setProperty("sdk.rest.baseUrl", stub.baseUrl());
            tls = stub.clientSslContext();
        } else {
            tls = trusting(new File(System.getProperty("record.cert")));
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        String server = System.getProperty("sdk.rest.baseUrl");
        try {
            // the app's part: its context, then setup from the options before its first screen shows
            ContextHolder.setAppContext(RuntimeEnvironment.getApplication());
            // The files dir reports 1 << 20 blocks in all, with 1 << 19 of them (half) free and
            // available.
            ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
            // the host's video encoder: Robolectric's copies each frame's input buffer to its output
            ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 22, 1 << 22, (in, out) -> out.put(in)));
            SmartlookCore sdk = SmartlookCore.INSTANCE;
            sdk.setup2(sdk.buildSetupOptions(options).build());
            if (given.has("RenderingMode")) {
                // A missing RenderingModeOption is passed as null.
                sdk.setRenderingModeByName(given.getString("RenderingMode"), given.optString("RenderingModeOption", null));
            }
            FormActivity form = Robolectric.buildActivity(FormActivity.class).setup().get();
            // Lets the first screen settle before typing starts.
            pause(2000);

            for (char c : "Ada Lovelace".toCharArray()) {
                form.name.append(String.valueOf(c));
                pause(100);
            }
            sdk.trackViewByName("OrderForm", "fragment", "start");
            // Seconds defaults to 6. With 700 ms between taps that gives about nine presses.
            long end = System.currentTimeMillis() + given.optLong("Seconds", 6) * 1000;
            while (System.currentTimeMillis() < end) {
                tap(form, form.send);
                pause(700);
            }
            sdk.trackEvent("order_sent", new JSONObject().put("presses", form.presses).put("name", form.name.getText()));
            sdk.trackView("OrderForm", ViewType.FRAGMENT, ViewState.fromString("stop"));
            // Read before stopRecording.
            String sessionUrl = sdk.getSessionUrl(false);
            sdk.stopRecording();

            // this run's session: the last part of its URL; a stand-in started apart may hold earlier ones
            String sid = sessionUrl == null ? null : sessionUrl.substring(sessionUrl.lastIndexOf('/') + 1);
            JSONObject state = state(server, tls);
            // Polls every 500 ms, for at most 20 s, until both a video and an event batch for this
            // session arrived. After that, whatever arrived is printed.
            for (long stop = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < stop
                    && (objects(state, "videos", "sid", sid).isEmpty() || objects(state, "eventBatches", "sid", sid).isEmpty()); ) {
                pause(500);
                state = state(server, tls);
            }
            System.out.println("typed=" + form.name.getText() + " presses=" + form.presses);
            System.out.println("session URL: " + sessionUrl);
            System.out.println("stand-in received:");
            List<JSONObject> sessions = objects(state, "sessions", "sid", sid);
            // Only the first session's visitor is looked up. With no session, vid is null and no
            // visitor matches.
            String vid = sessions.isEmpty() ? null : sessions.get(0).getString("vid");
            for (JSONObject visitor : objects(state, "visitors", "vid", vid)) {
                System.out.println("  check: visitor " + visitor.get("vid") + " key=" + visitor.get("key")
                        + " checks=" + visitor.get("checks"));
            }
            for (JSONObject session : sessions) {
                System.out.println("  init: session " + session.get("sid") + " records="
                        + session.getJSONArray("records").length() + " " + session.get("playUrl"));
            }
            for (JSONObject video : objects(state, "videos", "sid", sid)) {
                System.out.println("  video: record " + video.get("rid") + " " + video.get("filename") + " bytes="
                        + video.get("bytes") + " duration=" + video.get("duration"));
            }
            for (JSONObject batch : objects(state, "eventBatches", "sid", sid)) {
                StringBuilder names = new StringBuilder();
                for (JSONObject event : objects(batch, "events")) {
                    names.append(' ').append(event.optString("type")).append(':').append(event.optString("name"));
                }
                System.out.println("  events: " + batch.get("count") + names);
            }
            System.out.println("  rejected: " + state.getJSONArray("rejected"));
        } finally {
            if (stub != null) {
                stub.close();
            }
        }
    }

    /** Lets the app run for a while: the main looper's clock keeps pace and its posts run. */
    private static void pause(long millis) throws InterruptedException {
        // Each round sleeps 20 ms and advances the main looper by 20 ms, so delayed posts run in
        // step with wall time.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A finger down and up on the view, through the window as a touch screen delivers it. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Sent through the window's callback, so any wrapper on it sees the touch as it would from
        // the screen.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up shares the down's down time and comes 80 ms later, well under a long press.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static List<JSONObject> objects(JSONObject holder, String name) throws Exception {
        JSONArray array = holder.getJSONArray(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** The objects listed under the name whose field holds the value (none when the value is null). */
    private static List<JSONObject> objects(JSONObject holder, String name, String field, String value) throws Exception {
        List<JSONObject> list = objects(holder, name);
        // An absent field reads as "", and nothing equals null, so a null value matches no object.
        list.removeIf(object -> !object.optString(field).equals(value));
        return list;
    }

    private static JSONObject state(String server, SSLContext tls) throws Exception {
        // The base URL is expected to end with '/'.
        HttpsURLConnection get = (HttpsURLConnection) new URL(server + "state").openConnection();
        get.setSSLSocketFactory(tls.getSocketFactory());
        try (InputStream in = get.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static SSLContext trusting(File pem) throws Exception {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty store, so only the given certificate is trusted.
        trust.load(null, null);
        try (InputStream in = new FileInputStream(pem)) {
            trust.setCertificateEntry("stand-in", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers: the client presents no certificate of its own.
        context.init(null, tmf.getTrustManagers(), null);
        return context;
    }
}
