// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.exception;

/**
 * Base of the platform's service exceptions. Unchecked.
 */
public class SelvavelException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SelvavelException() {
    }

    public SelvavelException(String message) {
        super(message);
    }

    public SelvavelException(Throwable cause) {
        super(cause);
    }

    public SelvavelException(String message, Throwable cause) {
        super(message, cause);
    }
}
