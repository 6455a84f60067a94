// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

/**
 * OPC UA UInt32: an unsigned 32-bit number (0..4294967295), held in a long.
 */
public final class UnsignedInteger extends Number implements Comparable<UnsignedInteger> {

    private static final long serialVersionUID = 1L;

    public static final long MAX = 0xFFFFFFFFL;

    public static final UnsignedInteger ZERO = new UnsignedInteger(0L);
    public static final UnsignedInteger ONE = new UnsignedInteger(1L);
    private final long value;

    /** For Kryo (the address-space file store), which makes the instance before it sets the value. */
    private UnsignedInteger() {
        this(0);
    }

    public UnsignedInteger(int value) {
        this((long) value);
    }

    public UnsignedInteger(long value) {
        if (value < 0 || value > MAX) {
            throw new IllegalArgumentException("Value out of range for UnsignedInteger: " + value);
        }
        this.value = value;
    }

    public UnsignedInteger(String value) {
        this(Long.parseLong(value.trim()));
    }

    public static UnsignedInteger valueOf(long value) {
        return new UnsignedInteger(value);
    }

    /**
     * Parses the decimal form; a text that is not a number in range throws
     * NumberFormatException or IllegalArgumentException.
     */
    public static UnsignedInteger parseUnsignedInteger(String value) {
        return new UnsignedInteger(value);
    }

    @Override
    public int intValue() {
        return (int) value;
    }

    @Override
    public long longValue() {
        return value;
    }

    @Override
    public float floatValue() {
        return value;
    }

    @Override
    public double doubleValue() {
        return value;
    }

    @Override
    public int compareTo(UnsignedInteger o) {
        return Long.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnsignedInteger && ((UnsignedInteger) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
