// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

/**
 * Kind of OPC UA application.
 */
public enum ApplicationType {
    Server(0), Client(1), ClientAndServer(2), DiscoveryServer(3);

    private final int value;

    ApplicationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ApplicationType valueOf(int value) {
        for (ApplicationType v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
