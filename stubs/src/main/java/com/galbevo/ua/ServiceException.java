// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua;

import com.galbevo.ua.stack.builtintypes.StatusCode;

/**
 * A service call failed; the service result tells why (e.g. Bad_Timeout).
 */
public class ServiceException extends UaException {

    private static final long serialVersionUID = 1L;

    private final StatusCode serviceResult;

    public ServiceException(StatusCode serviceResult, String message) {
        super(message);
        this.serviceResult = serviceResult;
    }

    public ServiceException(StatusCode serviceResult, String message, Throwable cause) {
        super(message, cause);
        this.serviceResult = serviceResult;
    }

    public StatusCode getServiceResult() {
        return serviceResult;
    }
}
