package core.http;

import android.os.Handler;
import android.os.Looper;

import app.http.request.HttpRequestExecutor;
import app.http.request.UrlBuilder;
import app.http.request.model.ContentTypeHeader;
import app.http.request.model.Header;
import app.http.request.model.HttpResponse;
import app.http.request.model.part.FilePart;
import app.http.request.model.part.MultipartPart;
import app.http.request.model.part.StringPart;
import app.http.request.model.request.ApiRequest;
import app.http.request.model.request.MultipartRequest;
import app.overlay.Logger;

import com.smartlook.sdk.smartlook.util.annotations.LogAspect;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts requests over HTTPS on its executor. Relative request URLs are appended to baseUrl.
 * Outcomes reach the listeners on the main looper.
 */
public final class HttpClient {
    public final String baseUrl;
    /**
     * Created by the first enqueue unless set beforehand.
     */
    public HttpRequestExecutor executor;

    public HttpClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The REST base URL: the system property "sdk.rest.baseUrl" when set (runs against another
     * server), else the manager host. It must end with '/'.
     */
    public static String restBaseUrl() {
        // Read on every call; an HttpClient keeps the value it was built with.
        return System.getProperty("sdk.rest.baseUrl", "https://manager.recorder.example/");
    }

    public HttpRequestExecutor createExecutor() {
        return new HttpRequestExecutor();
    }

    // Posts the request's JSON body; same 30-second limit as a multipart upload.
    public void enqueue(ApiRequest request, ResponseListener listener) {
        if (this.executor == null) {
            this.executor = createExecutor();
        }
        // Results go through RequestCallback, so the listener is always called on the main looper.
        this.executor.execute(listener, new JsonPostTask(this, request, new RequestCallback(listener)), 30L, TimeUnit.SECONDS);
    }

    public HttpsURLConnection openConnection(URL url, String method, List<Header> headers) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setDoInput(true);
        if (headers != null) {
            for (Header header : headers) {
                // setRequestProperty replaces an earlier value of the same name, so a later header
                // in the list wins.
                connection.setRequestProperty(header.name, header.value);
            }
        }
        return connection;
    }

    public void writeMultipart(HttpsURLConnection connection, MultipartRequest request) throws IOException {
        // A random 32-hex-digit boundary makes a clash with part contents unlikely.
        String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
        // Headers must be set before getOutputStream; once the body is opened they can no longer
        // change.
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        try {
            for (MultipartPart part : request.parts) {
                // Layout of each part: "--boundary", CRLF, its headers, an empty line, the
                // content, then the CRLF written after the branch.
                StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                        .append("Content-Disposition: form-data; name=\"").append(part.name).append('"');
                if (part instanceof FilePart) {
                    FilePart filePart = (FilePart) part;
                    head.append("; filename=\"").append(filePart.file.getName()).append("\"\r\n")
                            .append("Content-Type: application/octet-stream\r\n\r\n");
                    out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                    InputStream in = new FileInputStream(filePart.file);
                    try {
                        // The file is streamed in 8 KB chunks instead of being loaded whole.
                        copy(in, out);
                    } finally {
                        in.close();
                    }
                } else {
                    // Anything that is not a FilePart is cast to StringPart; its value is encoded
                    // as UTF-8 in the same write as its headers.
                    head.append("\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n")
                            .append(((StringPart) part).value);
                    out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                }
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            // The boundary followed by "--" ends the body; with no parts, this line is the whole
            // body.
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closed even on failure. The reply is neither read nor disconnected here; the caller
            // does that.
            out.close();
        }
    }

    /**
     * Any HTTP status is a response: for codes of 400 and above the error body is read instead of
     * throwing, and the listeners judge the code.
     */
    public HttpResponse readResponse(HttpsURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        // getInputStream throws on an error status, hence the error stream for 400 and above.
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // getErrorStream can return null, for example when there is no body; the response then has
        // a null body.
        if (in == null) {
            return new HttpResponse(code, null);
        }
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body);
            // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
            // response declares.
            return new HttpResponse(code, new String(body.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public interface ResponseListener {
        void onFailure(Exception exception);

        void onResponse(HttpResponse response);
    }

    public interface ResultCallback {
        void onSuccess(HttpResponse response);

        void onFailure(Exception exception);
    }

    /**
     * Hands a task's outcome to the listener on the main looper. An outcome reported from a thread
     * the executor interrupted (the task timed out, which was already reported) is dropped.
     */
    public static class RequestCallback implements ResultCallback {
        public final ResponseListener listener;

        public RequestCallback(ResponseListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSuccess(final HttpResponse response) {
            // isInterrupted checks the flag without clearing it, so a timed-out task reports
            // nothing a second time.
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            // Posted to the main looper, so listeners run on the main thread and may touch views.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response);
                }
            });
        }

        @Override
        public void onFailure(final Exception exception) {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(exception);
                }
            });
        }
    }

    public static class EnqueueException extends Exception {
        public EnqueueException(String message) {
            super(message);
        }
    }

    /**
     * Sends one JSON POST and reports exactly one outcome to the callback, success or failure.
     */
    public static final class JsonPostTask implements Runnable {
        public final HttpClient client;
        public final ApiRequest request;
        public final ResultCallback callback;

        public JsonPostTask(HttpClient client, ApiRequest request, ResultCallback callback) {
            this.client = client;
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void run() {
            HttpsURLConnection connection = null;
            try {
                // onSuccess is inside the try, so an exception it throws is also reported through
                // onFailure.
                URL url = UrlBuilder.buildUrl(this.client.baseUrl, this.request);
                Logger.debug(LogAspect.REST, "HttpClient", "[POST] " + url);
                // Copied so that adding the Content-Type header leaves the request's own list
                // unchanged.
                List<Header> headers = new ArrayList<>();
                if (this.request.headers != null) {
                    headers.addAll(this.request.headers);
                }
                // Added after the request's headers, so it is applied last and overrides a
                // same-named header from the request.
                headers.add(new ContentTypeHeader("application/json; charset=UTF-8"));
                connection = this.client.openConnection(url, "POST", headers);
                // Must come before getOutputStream, which throws when output is not enabled.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    // A null body is sent as an empty body.
                    out.write((this.request.body == null ? "" : this.request.body).getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                this.callback.onSuccess(this.client.readResponse(connection));
            } catch (Exception e) {
                // Only the exception class and message are logged; a null message shows as "-".
                Logger.error(LogAspect.REST, "HttpClient", "Rest failed! exception: " + e.getClass().getSimpleName() + " message: " + (e.getMessage() == null ? "-" : e.getMessage()));
                this.callback.onFailure(e);
            } finally {
                if (connection != null) {
                    // Runs on every outcome, after the reply has been read.
                    connection.disconnect();
                }
            }
        }
    }
}
