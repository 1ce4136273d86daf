package events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import recording.sdk.SmartlookCore;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    @Test
    public void aMoveToWifiInTheSessionAfterAClosedOneIsRecorded() throws Exception {
        ActivityController<Recording.Screen> controller = Recording.start();
        SmartlookCore.INSTANCE.stopRecording(); // closing the first session lets go of the network callback
        // Pausing, resuming the recording and resuming the activity opens the second session,
        // whose name is read next.
        controller.pause();
        SmartlookCore.INSTANCE.resumeRecording();
        controller.resume();
        String session = Recording.session().sessionName;
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The active network is reported as a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network wifi = connectivity.getActiveNetwork();
        // The capabilities of that network carry the Wi-Fi transport, so a callback that looks
        // them up sees Wi-Fi.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        // The shadow only stores callbacks, so each registered one is told about the network as
        // the system would tell it.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }
        SmartlookCore.INSTANCE.stopRecording();

        JSONArray connections = Recording.recorded(session, "connection_events");
        // Records are read by session name, so only the second session's single connection event
        // counts.
        assertEquals(1, connections.length());
        assertEquals("wifi", connections.getJSONObject(0).getString("connection"));
    }
}
