package com.selvavel.exception.resource;

import jakarta.ws.rs.core.Response;

/**
 * Exception thrown when there was a conflict trying to alter a resource. Builds
 * an incomplete HTTP response with code {@link Response.Status#CONFLICT} and entity
 * <em>Update Conflict</em>.
 */
public class ResourceUpdateException extends SelvavelResourceException {

    private static final long serialVersionUID = 5262430532352520165L;

    /**
     * Every constructor fixes the status to CONFLICT and the entity to "Update Conflict"; callers
     * can vary only the component name, message and cause.
     */
    public ResourceUpdateException(String componentName, String message, Throwable cause) {
        super(Response.Status.CONFLICT, "Update Conflict", componentName, message, cause);
    }

    public ResourceUpdateException(String componentName, String message) {
        super(Response.Status.CONFLICT, "Update Conflict", componentName, message);
    }

    public ResourceUpdateException(String componentName, Throwable cause) {
        super(Response.Status.CONFLICT, "Update Conflict", componentName, cause);
    }

    public ResourceUpdateException(String componentName) {
        super(Response.Status.CONFLICT, "Update Conflict", componentName);
    }
}
