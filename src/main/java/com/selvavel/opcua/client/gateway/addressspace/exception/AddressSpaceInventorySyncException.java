package com.selvavel.opcua.client.gateway.addressspace.exception;

/**
 * Synchronizing a scanned address space to the inventory timed out or failed.
 */
public class AddressSpaceInventorySyncException extends Exception {

    public AddressSpaceInventorySyncException(String message) {
        super(message);
    }
}
