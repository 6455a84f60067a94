// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

/**
 * Mode bits of the FileType Open method.
 */
public enum OpenFileMode {
    Read(1), Write(2), EraseExisting(4), Append(8);

    private final int value;

    OpenFileMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static OpenFileMode valueOf(int value) {
        for (OpenFileMode v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
