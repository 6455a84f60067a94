// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.UnsignedInteger;

/**
 * Attribute ids of the OPC UA node model.
 */
public final class Attributes {

    private Attributes() {
    }

    public static final UnsignedInteger NodeId = UnsignedInteger.valueOf(1);
    public static final UnsignedInteger NodeClass = UnsignedInteger.valueOf(2);
    public static final UnsignedInteger BrowseName = UnsignedInteger.valueOf(3);
    public static final UnsignedInteger DisplayName = UnsignedInteger.valueOf(4);
    public static final UnsignedInteger Description = UnsignedInteger.valueOf(5);
    public static final UnsignedInteger WriteMask = UnsignedInteger.valueOf(6);
    public static final UnsignedInteger UserWriteMask = UnsignedInteger.valueOf(7);
    public static final UnsignedInteger IsAbstract = UnsignedInteger.valueOf(8);
    public static final UnsignedInteger Symmetric = UnsignedInteger.valueOf(9);
    public static final UnsignedInteger InverseName = UnsignedInteger.valueOf(10);
    public static final UnsignedInteger ContainsNoLoops = UnsignedInteger.valueOf(11);
    public static final UnsignedInteger EventNotifier = UnsignedInteger.valueOf(12);
    public static final UnsignedInteger Value = UnsignedInteger.valueOf(13);
    public static final UnsignedInteger DataType = UnsignedInteger.valueOf(14);
    public static final UnsignedInteger ValueRank = UnsignedInteger.valueOf(15);
    public static final UnsignedInteger ArrayDimensions = UnsignedInteger.valueOf(16);
    public static final UnsignedInteger AccessLevel = UnsignedInteger.valueOf(17);
    public static final UnsignedInteger UserAccessLevel = UnsignedInteger.valueOf(18);
    public static final UnsignedInteger MinimumSamplingInterval = UnsignedInteger.valueOf(19);
    public static final UnsignedInteger Historizing = UnsignedInteger.valueOf(20);
    public static final UnsignedInteger Executable = UnsignedInteger.valueOf(21);
    public static final UnsignedInteger UserExecutable = UnsignedInteger.valueOf(22);
}
