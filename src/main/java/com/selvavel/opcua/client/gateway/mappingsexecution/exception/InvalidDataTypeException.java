/*
 * Unchecked exception that carries a message about an invalid data type.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.exception;

public class InvalidDataTypeException extends RuntimeException {
    public InvalidDataTypeException(String message) {
        super(message);
    }
}
