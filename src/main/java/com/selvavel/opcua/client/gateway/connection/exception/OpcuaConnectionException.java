/*
 * Checked exception whose only constructor wraps an underlying cause.
 */
package com.selvavel.opcua.client.gateway.connection.exception;

public class OpcuaConnectionException extends Exception {
    public OpcuaConnectionException(Throwable cause) {
        super(cause);
    }
}
