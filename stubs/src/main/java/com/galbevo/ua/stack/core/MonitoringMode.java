// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

/**
 * Monitoring mode of a monitored item.
 */
public enum MonitoringMode {
    Disabled(0), Sampling(1), Reporting(2);

    private final int value;

    MonitoringMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MonitoringMode valueOf(int value) {
        for (MonitoringMode v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
