// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.common;

import com.galbevo.ua.stack.builtintypes.StatusCode;

/**
 * A stack-level failure carrying an OPC UA status code.
 */
public class ServiceResultException extends Exception {

    private static final long serialVersionUID = 1L;

    private final StatusCode statusCode;

    public ServiceResultException(StatusCode statusCode) {
        this(statusCode, statusCode.toString());
    }

    public ServiceResultException(StatusCode statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public ServiceResultException(String message) {
        this(StatusCode.BAD, message);
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }
}
