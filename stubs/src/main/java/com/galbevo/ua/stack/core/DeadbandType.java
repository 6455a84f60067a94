// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

/**
 * Deadband of a data change filter.
 */
public enum DeadbandType {
    None(0), Absolute(1), Percent(2);

    private final int value;

    DeadbandType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DeadbandType valueOf(int value) {
        for (DeadbandType v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
