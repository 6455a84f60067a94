// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import java.util.EnumSet;

/**
 * Bits of the Verb field of a ModelChangeStructureDataType.
 */
public enum ModelChangeStructureVerbMask {
    NodeAdded(1), NodeDeleted(2), ReferenceAdded(4), ReferenceDeleted(8), DataTypeChanged(16);

    private final int value;

    ModelChangeStructureVerbMask(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The flags set in the given verb bits.
     */
    public static EnumSet<ModelChangeStructureVerbMask> getSet(int mask) {
        EnumSet<ModelChangeStructureVerbMask> set = EnumSet.noneOf(ModelChangeStructureVerbMask.class);
        for (ModelChangeStructureVerbMask v : values()) {
            if ((mask & v.value) != 0) {
                set.add(v);
            }
        }
        return set;
    }
}
