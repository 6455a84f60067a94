// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

/**
 * Direction of the references a Browse returns.
 */
public enum BrowseDirection {
    Forward(0), Inverse(1), Both(2);

    private final int value;

    BrowseDirection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static BrowseDirection valueOf(int value) {
        for (BrowseDirection v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
