// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

/**
 * OPC UA UInt16: an unsigned 16-bit number (0..65535).
 */
public final class UnsignedShort extends Number implements Comparable<UnsignedShort> {

    private static final long serialVersionUID = 1L;

    public static final UnsignedShort ZERO = new UnsignedShort(0);
    private final int value;

    public UnsignedShort(int value) {
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("Value out of range for UnsignedShort: " + value);
        }
        this.value = value;
    }

    public static UnsignedShort valueOf(int value) {
        return new UnsignedShort(value);
    }

    public static UnsignedShort valueOf(long value) {
        if (value < 0 || value > 65535) {
            throw new IllegalArgumentException("Value out of range for UnsignedShort: " + value);
        }
        return new UnsignedShort((int) value);
    }

    @Override
    public int intValue() {
        return value;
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
    public int compareTo(UnsignedShort o) {
        return Integer.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnsignedShort && ((UnsignedShort) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
