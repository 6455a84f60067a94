// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

/**
 * State of an OPC UA server (ServerStatus.State).
 */
public enum ServerState {
    Running(0), Failed(1), NoConfiguration(2), Suspended(3), Shutdown(4), Test(5), CommunicationFault(6), Unknown(7);

    private final int value;

    ServerState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ServerState valueOf(int value) {
        for (ServerState v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
