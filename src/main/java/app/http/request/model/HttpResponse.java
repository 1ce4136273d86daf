/*
 * Holds the status code and the raw body text of a completed HTTP exchange.
 */
package app.http.request.model;

public final class HttpResponse {
    public final String body;
    public final int code;

    public HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
