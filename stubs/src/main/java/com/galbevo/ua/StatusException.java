// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua;

import com.galbevo.ua.stack.builtintypes.StatusCode;

/**
 * An operation returned a bad status.
 */
public class StatusException extends UaException {

    private static final long serialVersionUID = 1L;

    private final StatusCode statusCode;

    public StatusException(StatusCode statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public StatusException(StatusCode statusCode) {
        this(statusCode, String.valueOf(statusCode));
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }
}
