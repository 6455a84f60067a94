// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

/**
 * A request to the platform failed. {@link #getHttpStatus()} is the HTTP status of the answer, or
 * 0 when no answer came (connection refused, timeout).
 */
public class SDKException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int httpStatus;

    public SDKException(int httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public SDKException(String message, Throwable cause) {
        super(message, cause);
        this.httpStatus = 0;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
