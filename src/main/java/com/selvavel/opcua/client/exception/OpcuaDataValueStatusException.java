package com.selvavel.opcua.client.exception;

/**
 * The type Opcua data value status exception.
 */
public class OpcuaDataValueStatusException extends Exception {

    /**
     * Instantiates a new Opcua data value status exception.
     *
     * @param message the message
     * @param cause   the cause
     */
    public OpcuaDataValueStatusException(String message, Throwable cause) {
        // Extends Exception directly rather than OpcuaClientException, so a catch of
        // OpcuaClientException does not catch this one.
        super(message, cause);
    }

    /**
     * Instantiates a new Opcua data value status exception.
     *
     * @param message the message
     */
    public OpcuaDataValueStatusException(String message) {
        super(message);
    }

}
