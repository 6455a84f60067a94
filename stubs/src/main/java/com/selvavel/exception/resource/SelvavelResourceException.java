// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.exception.resource;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * A failure to report to the REST caller: carries a response with the given status and entity
 * and nothing else (no headers, no media type). The component name is kept but not put into the
 * response; no caller reads it back, so it has no getter.
 */
public class SelvavelResourceException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    private final String componentName;

    protected SelvavelResourceException(Response.Status status, String entity, String componentName, String message,
            Throwable cause) {
        super(message, cause, response(status, entity));
        this.componentName = componentName;
    }

    protected SelvavelResourceException(Response.Status status, String entity, String componentName, String message) {
        super(message, response(status, entity));
        this.componentName = componentName;
    }

    protected SelvavelResourceException(Response.Status status, String entity, String componentName, Throwable cause) {
        super(cause, response(status, entity));
        this.componentName = componentName;
    }

    protected SelvavelResourceException(Response.Status status, String entity, String componentName) {
        super(response(status, entity));
        this.componentName = componentName;
    }

    private static Response response(Response.Status status, String entity) {
        return Response.status(status).entity(entity).build();
    }
}
