package com.selvavel.opcua.client.gateway.operation.exception;

/**
 * An operation could not be carried out; the handler reports it as failed.
 */
public class OperationExecutionException extends Exception {

    public OperationExecutionException(String message) {
        super(message);
    }

    public OperationExecutionException(Throwable cause) {
        super(cause);
    }
}
