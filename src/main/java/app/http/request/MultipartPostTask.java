/*
 * Performs one multipart POST on whatever thread runs it. It builds the full URL from the client's
 * base and the request, opens a POST connection with the request headers, writes the multipart
 * body, and hands the read response to the result callback. Any exception along the way is logged
 * with its class and message and reported through onFailure instead, and the connection is
 * disconnected in every case.
 */
package app.http.request;

import app.http.request.model.request.MultipartRequest;
import app.overlay.Logger;
import core.http.HttpClient;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public final class MultipartPostTask implements Runnable {
    public final HttpClient.ResultCallback callback;
    public final HttpClient client;
    public final MultipartRequest request;

    public MultipartPostTask(HttpClient client, MultipartRequest request, HttpClient.ResultCallback callback) {
        this.client = client;
        this.request = request;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The connection is declared outside the try so finally can close one opened before a
        // later step threw. It stays null if URL building or opening fails.
        HttpsURLConnection urlConnection = null;
        try {
            URL url = UrlBuilder.buildUrl(this.client.baseUrl, this.request);
            Logger.debug(LogAspect.REST, "HttpClient", "[POST MULTIPART] " + url);
            urlConnection = this.client.openConnection(url, "POST", this.request.headers);
            this.client.writeMultipart(urlConnection, this.request);
            // onSuccess runs inside the try, so an exception thrown by the callback itself is also
            // logged and passed to onFailure.
            this.callback.onSuccess(this.client.readResponse(urlConnection));
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder().append("Rest failed! exception: ").append(e.getClass().getSimpleName()).append(" message: ");
            String message = e.getMessage();
            // getMessage can return null, and "-" keeps the log line well formed.
            if (message == null) {
                message = "-";
            }
            Logger.error(LogAspect.REST, "HttpClient", builder.append(message).toString());
            this.callback.onFailure(e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
