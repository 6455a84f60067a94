// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

/**
 * Class of an address space node.
 */
public enum NodeClass {
    Unspecified(0), Object(1), Variable(2), Method(4), ObjectType(8), VariableType(16), ReferenceType(32), DataType(64), View(128);

    private final int value;

    NodeClass(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static NodeClass valueOf(int value) {
        for (NodeClass v : values()) {
            if (v.value == value) {
                return v;
            }
        }
        return null;
    }
}
