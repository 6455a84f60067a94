// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.exception.resource;

import jakarta.ws.rs.core.Response;

/**
 * The server failed: status 500 with the entity "Internal Server Error".
 */
public class ResourceInternalError extends SelvavelResourceException {

    private static final long serialVersionUID = 1L;

    private static final Response.Status STATUS = Response.Status.INTERNAL_SERVER_ERROR;

    public ResourceInternalError(String componentName, String message, Throwable cause) {
        super(STATUS, STATUS.getReasonPhrase(), componentName, message, cause);
    }

    public ResourceInternalError(String componentName, String message) {
        super(STATUS, STATUS.getReasonPhrase(), componentName, message);
    }

    public ResourceInternalError(String componentName, Throwable cause) {
        super(STATUS, STATUS.getReasonPhrase(), componentName, cause);
    }

    public ResourceInternalError(String componentName) {
        super(STATUS, STATUS.getReasonPhrase(), componentName);
    }
}
