// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua;

/**
 * Base of the checked exceptions of this SDK.
 */
public class UaException extends Exception {

    private static final long serialVersionUID = 1L;

    public UaException(String message) {
        super(message);
    }

    public UaException(String message, Throwable cause) {
        super(message, cause);
    }

}
