/*
 * An IOException for a failed HTTP request that keeps the status code and adds it to the message;
 * for example, 404 with the default text gives "Http request failed, status code: 404".
 */
package request;

import java.io.IOException;

/** Failure of an HTTP request, carrying its status code. */
public final class HttpRequestException extends IOException {
    private final int statusCode;

    public HttpRequestException(int statusCode) {
        this("Http request failed", statusCode);
    }

    public HttpRequestException(String message, int statusCode) {
        this(message, statusCode, /* cause= */ null);
    }

    public HttpRequestException(String message, int statusCode, Throwable cause) {
        super(message + ", status code: " + statusCode, cause);

        this.statusCode = statusCode;
    }
}
