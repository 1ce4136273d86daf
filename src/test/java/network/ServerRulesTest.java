package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import api.model.GeneralResponse;
import app.di.ServiceLocator;
import app.http.client.GeneralResponseForwarder;
import app.http.client.ListenerCallback;
import app.http.request.UrlBuilder;
import app.http.request.model.HttpResponse;
import app.http.request.model.Query;
import app.http.request.model.request.ApiRequest;
import app.overlay.ContextHolder;
import app.upload.api.UploadApiHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules the server jobs rest on: when a JSON reply is a success, how a query is sent, when uploads wait for Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

    /**
     * Success needs status 200 and "ok":true. Any other 2xx or error status, a body that is not
     * JSON, a null body or a transport failure is a failure.
     */
    @Test
    public void jsonReplySucceedsOnlyWith200AndOk() {
        List<String> outcomes = new ArrayList<>();
        GeneralResponseForwarder forwarder = new GeneralResponseForwarder(new ListenerCallback<GeneralResponse>(
                new ListenerCallback.Listener<GeneralResponse>() {
                    @Override
                    public void onFailure() {
                        outcomes.add("failure");
                    }

                    @Override
                    public void onSuccess(GeneralResponse response) {
                        outcomes.add("success");
                    }
                }));
        forwarder.onResponse(new HttpResponse(200, "{\"ok\":true}"));
        // "ok":false fails even with 200.
        forwarder.onResponse(new HttpResponse(200, "{\"ok\":false,\"error\":\"no\"}"));
        // 201 fails: only exactly 200 counts.
        forwarder.onResponse(new HttpResponse(201, "{\"ok\":true}"));
        forwarder.onResponse(new HttpResponse(503, "{\"ok\":true}"));
        // A body that is not JSON is reported as a failure and does not throw.
        forwarder.onResponse(new HttpResponse(200, "not json"));
        forwarder.onResponse(new HttpResponse(200, null));
        // A connection error reaches onFailure as well.
        forwarder.onFailure(new IOException("unreachable"));
        // Each call reports exactly once, in call order.
        assertEquals(List.of("success", "failure", "failure", "failure", "failure", "failure", "failure"), outcomes);
    }

    @Test
    public void eachQueryValueReachesTheServerWhole() throws Exception {
        // The key holds &, =, a space and #, each of which would split the query or start a
        // fragment unless encoded.
        URL url = UrlBuilder.buildUrl("https://127.0.0.1/", new ApiRequest("rec/events/android", null, 0,
                List.of(new Query("key", "a&b=c #1"), new Query("group", "g")), null, true, null));
        // No fragment: the # stayed inside the value.
        assertEquals(null, url.getRef());
        String[] pairs = url.getQuery().split("&");
        // Two pairs only: the & in the value was encoded, not taken as a separator.
        assertEquals(2, pairs.length);
        assertEquals("key=a&b=c #1", URLDecoder.decode(pairs[0], StandardCharsets.UTF_8));
        assertEquals("group=g", pairs[1]);
    }

    @Test
    public void uploadsWaitForWifiUnlessMobileDataIsAllowed() {
        Context app = RuntimeEnvironment.getApplication();
        ContextHolder.setAppContext(app);
        UploadApiHandler uploads = ServiceLocator.getUploadApiHandler();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Settings JSON with mobileData filled in for each case.
        String options = "{\"storeGroup\":\"g\",\"mobileFramerate\":2,\"mobileBitrate\":1,\"mobileTargetHeight\":720,"
                + "\"maxRecordDuration\":1,\"mobileData\":%s}";

        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        assertTrue(uploads.isUploadBlocked(false)); // no settings yet
        // commit, not apply, so the settings are written before isUploadBlocked reads them.
        app.getSharedPreferences("SMART_LOOK_SDK", 0).edit().putString("SDK_OPTIONS", String.format(options, false)).commit();
        // mobileData false on a mobile network keeps uploads blocked.
        assertTrue(uploads.isUploadBlocked(false));
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // Wi-Fi unblocks them whatever mobileData says.
        assertFalse(uploads.isUploadBlocked(false));
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        app.getSharedPreferences("SMART_LOOK_SDK", 0).edit().putString("SDK_OPTIONS", String.format(options, true)).commit();
        // mobileData true allows uploads over mobile.
        assertFalse(uploads.isUploadBlocked(false));
    }
}
