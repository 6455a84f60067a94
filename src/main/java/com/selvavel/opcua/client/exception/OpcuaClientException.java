package com.selvavel.opcua.client.exception;

/**
 * The type Opcua client exception.
 */
public class OpcuaClientException extends Exception {

    /**
     * Instantiates a new Opcua client exception.
     *
     * @param message the message
     */
    public OpcuaClientException(String message) {
        // Checked exception, so callers must catch or declare it; this form carries no underlying
        // cause.
        super(message);
    }

    /**
     * Instantiates a new Opcua client exception.
     *
     * @param message the message
     * @param cause   the cause
     */
    public OpcuaClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
