package com.selvavel.exception.service;

import com.selvavel.exception.SelvavelException;

/**
 * Exception thrown when there are problems on the server side communicating
 * with a service. These exceptions can be broad in scope and not necessarily
 * knowing the intent of the user. Unlike {@link SelvavelResourceException}s,
 * which provide clear insight into what went wrong of the user's doing,
 * calling code cannot make assumptions about the intent of the error without
 * inspecting the exception more. In most cases it makes more sense to thrown
 * a more specific exception.
 */
public class SelvavelServiceException extends SelvavelException {

    /**
     * The constructors are protected, so instances can only be created by subclasses or by code in
     * this package.
     */
    private static final long serialVersionUID = -3027411649078529698L;

    /**
     * Name of the Component that has this issue. Used for debugging and
     * notification purposes.
     */
    private String componentName;

    /**
     * Constructs a SelvavelServiceException
     * 
     * @param componentName
     *            Name of the Component that has this issue. Used for debugging
     *            and notification purposes.
     */
    protected SelvavelServiceException(String componentName) {

        // No message or cause is passed to the superclass here, so only the component name is
        // recorded.
        this.componentName = componentName;
    }

    /**
     * Constructs a SelvavelServiceException
     * 
     * @param componentName
     *            Name of the Component that has this issue. Used for debugging
     *            and notification purposes.
     * @param message
     *            A descriptive message about the exception case
     */
    protected SelvavelServiceException(String componentName, String message) {
        super(message);
        this.componentName = componentName;
    }

    /**
     * Constructs a SelvavelServiceException
     * 
     * @param componentName
     *            Name of the Component that has this issue. Used for debugging
     *            and notification purposes.
     * @param cause
     *            The root cause of the exception
     */
    protected SelvavelServiceException(String componentName, Throwable cause) {
        super(cause);
        this.componentName = componentName;
    }

    /**
     * Constructs a SelvavelServiceException
     * 
     * @param componentName
     *            Name of the Component that has this issue. Used for debugging
     *            and notification purposes.
     * @param message
     *            A descriptive message about the exception case
     * @param cause
     *            The root cause of the error
     */
    protected SelvavelServiceException(String componentName, String message,
            Throwable cause) {
        super(message, cause);
        this.componentName = componentName;
    }

    /**
     * This returns whatever the constructor stored, which may be null. No setter exists, so the
     * value stays fixed after construction.
     */
    public String getComponentName() {
        return componentName;
    }
}
