// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.UaException;

/**
 * A node could not be read from the server's address space.
 */
public class AddressSpaceException extends UaException {

    private static final long serialVersionUID = 1L;

    public AddressSpaceException(String message) {
        super(message);
    }

    public AddressSpaceException(String message, Throwable cause) {
        super(message, cause);
    }
}
