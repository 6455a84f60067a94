// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

/**
 * The four kinds of NodeId identifier.
 */
public enum IdType {
    Numeric(0), String(1), Guid(2), Opaque(3);

    private final int value;

    IdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
