/*
 * Marks internal processing failures; because it extends ResourceInternalError, handlers of that
 * type catch it too. Each constructor passes its arguments straight to the parent.
 */
package com.selvavel.exception.resource;

public class ResourceProcessingInternalError extends ResourceInternalError {
    /**
     * The mapper creates this class reflectively through this three-argument constructor.
     */
    public ResourceProcessingInternalError(final String componentName, final String message, final Throwable cause) {
        super(componentName, message, cause);
    }

    public ResourceProcessingInternalError(final String componentName, final String message) {
        super(componentName, message);
    }

    public ResourceProcessingInternalError(final String componentName, final Throwable cause) {
        super(componentName, cause);
    }

    public ResourceProcessingInternalError(final String componentName) {
        super(componentName);
    }
}
