/*
 * Immutable holder for a single integer HTTP status code.
 */
package app.http.client;

public final class ResponseCode {
    public final int code;

    public ResponseCode(int code) {
        this.code = code;
    }
}
