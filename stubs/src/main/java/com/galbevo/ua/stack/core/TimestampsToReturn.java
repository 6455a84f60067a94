// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

/**
 * Which timestamps a read or a subscription returns.
 */
public enum TimestampsToReturn {
    Source(0), Server(1), Both(2), Neither(3);

    private final int value;

    TimestampsToReturn(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static TimestampsToReturn valueOf(int value) {
        for (TimestampsToReturn v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
