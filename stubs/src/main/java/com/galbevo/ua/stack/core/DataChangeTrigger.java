// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

/**
 * What change of a monitored value is reported.
 */
public enum DataChangeTrigger {
    Status(0), StatusValue(1), StatusValueTimestamp(2);

    private final int value;

    DataChangeTrigger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DataChangeTrigger valueOf(int value) {
        for (DataChangeTrigger v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
