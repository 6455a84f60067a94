// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.core;

import com.galbevo.ua.stack.builtintypes.UnsignedInteger;

/**
 * Status code values the project compares against.
 */
public final class StatusCodes {

    private StatusCodes() {
    }

    public static final UnsignedInteger Good = UnsignedInteger.valueOf(0x00000000L);
    public static final UnsignedInteger Bad_UnexpectedError = UnsignedInteger.valueOf(0x80010000L);
    public static final UnsignedInteger Bad_CommunicationError = UnsignedInteger.valueOf(0x80050000L);
    public static final UnsignedInteger Bad_Timeout = UnsignedInteger.valueOf(0x800A0000L);
    public static final UnsignedInteger Bad_ServerNotConnected = UnsignedInteger.valueOf(0x800D0000L);
    public static final UnsignedInteger Bad_SecurityModeRejected = UnsignedInteger.valueOf(0x80540000L);
    public static final UnsignedInteger Bad_NodeIdUnknown = UnsignedInteger.valueOf(0x80340000L);
    public static final UnsignedInteger Bad_AttributeIdInvalid = UnsignedInteger.valueOf(0x80350000L);
    public static final UnsignedInteger Bad_SubscriptionIdInvalid = UnsignedInteger.valueOf(0x80280000L);
    public static final UnsignedInteger Bad_TypeMismatch = UnsignedInteger.valueOf(0x80740000L);
}
