// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.ServiceException;
import com.galbevo.ua.stack.builtintypes.StatusCode;

/**
 * The client is not connected, or the connection broke during a call.
 */
public class ConnectException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public ConnectException(StatusCode serviceResult, String message, Throwable cause) {
        super(serviceResult, message, cause);
    }

    public ConnectException(StatusCode serviceResult, String message) {
        super(serviceResult, message);
    }
}
