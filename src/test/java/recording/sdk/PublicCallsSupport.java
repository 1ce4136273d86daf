package recording.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.smartlook.sdk.smartlook.Smartlook;

import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import app.overlay.ContextHolder;
import stubs.RecorderServerStub;

/**
 * What the public-call tests share: the app's part (context, stand-in, an activity) and the options no builder
 * method sets. The SDK keeps its services for the whole JVM, so each test that records a session is a class of its
 * own (surefire forks one JVM per class).
 */
public final class PublicCallsSupport {
    /**
     * Setup options as JSON; tests expect getSettingKey() to return key1 after a setup with them.
     */
    static final String KEY = "{\"ApiKey\":\"key1\",\"Fps\":2,\"StartNewSession\":false,\"StartNewSessionAndUser\":false}";

    /** A small screen of the app under test: a title, a text field and a button. */
    public static final class ScreenActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView title = new TextView(this);
            title.setText("Title");
            layout.addView(title);
            layout.addView(new EditText(this));
            layout.addView(new Button(this));
            setContentView(layout);
        }
    }

    /** A test with the stand-in started as the app's server before it and closed after it. */
    public abstract static class WithStandIn {
        protected RecorderServerStub stub;
        protected final SmartlookCore sdk = SmartlookCore.INSTANCE;

        @Before
        public void start() throws Exception {
            // A new stub per test, on a free port chosen by the system (0).
            stub = new RecorderServerStub(0);
            app(stub);
        }

        @After
        public void stop() {
            stub.close();
        }
    }

    private PublicCallsSupport() {
    }

    /** Sets the app context, free space and (when given) the stand-in as the SDK's server; forgets an earlier setup. */
    static void app(RecorderServerStub stub) throws Exception {
        // Lets setup2 run again in this JVM after an earlier setup.
        SdkCore.setupDone = false;
        ContextHolder.setAppContext(RuntimeEnvironment.getApplication());
        // 1 << 19 available blocks of 4 KB are 2 GiB free.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        if (stub != null) {
            System.setProperty("sdk.rest.baseUrl", stub.baseUrl());
            // HTTPS connections that use the default factory get the stub's client SSL context, so
            // they can reach the stub.
            HttpsURLConnection.setDefaultSSLSocketFactory(stub.clientSslContext().getSocketFactory());
        }
    }

    /** Sets up with an activity, so a session starts at once, and waits until the stand-in has opened it. */
    static ScreenActivity record() throws Exception {
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // The activity has no builder method, so it is set through with().
        SmartlookCore.INSTANCE.setup2(with(options(KEY), "activity", screen));
        if (!await(() -> SmartlookCore.INSTANCE.getSessionUrl(false) != null, 15000)) {
            throw new AssertionError("no session opened at the stand-in");
        }
        return screen;
    }

    /** Options from JSON, as an app builds them. */
    static Smartlook.SetupOptions options(String json) {
        return SmartlookCore.INSTANCE.buildSetupOptions(json).build();
    }

    /** Sets an option that no builder method sets (activity, crash mode, rendering mode, tracking modes). */
    static Smartlook.SetupOptions with(Smartlook.SetupOptions options, String field, Object value) throws Exception {
        // getField finds public fields only, declared or inherited; a wrong name throws
        // NoSuchFieldException.
        Field f = Smartlook.SetupOptions.class.getField(field);
        f.setAccessible(true);
        f.set(options, value);
        return options;
    }

    /** Lets background work go on for a while, the main looper's clock keeping pace and its posts run. */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Real time and the looper's clock each move 20 ms per step, so work posted with a
            // delay to the main looper comes due as background threads go on.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    /** Waits until the check is true, running the main looper. */
    static boolean await(java.util.function.BooleanSupplier check, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!check.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
        }
        // Checked once more after the deadline, so a check that turns true at the last moment
        // still passes.
        return check.getAsBoolean();
    }
}
