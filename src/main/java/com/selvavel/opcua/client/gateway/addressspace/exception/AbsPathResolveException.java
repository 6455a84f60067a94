package com.selvavel.opcua.client.gateway.addressspace.exception;

/**
 * The absolute browse path of a node could not be built from its ancestors.
 */
public class AbsPathResolveException extends Exception {

    public AbsPathResolveException(String message) {
        super(message);
    }
}
