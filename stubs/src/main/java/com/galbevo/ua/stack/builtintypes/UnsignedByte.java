// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

/**
 * OPC UA Byte: an unsigned 8-bit number (0..255).
 */
public final class UnsignedByte extends Number implements Comparable<UnsignedByte> {

    private static final long serialVersionUID = 1L;

    public static final UnsignedByte ZERO = new UnsignedByte(0);
    private final int value;

    /** For Kryo (the address-space file store), which makes the instance before it sets the value. */
    private UnsignedByte() {
        this(0);
    }

    public UnsignedByte(int value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("Value out of range for UnsignedByte: " + value);
        }
        this.value = value;
    }

    public static UnsignedByte valueOf(int value) {
        return new UnsignedByte(value);
    }

    public static UnsignedByte valueOf(long value) {
        return new UnsignedByte((int) checkRange(value));
    }

    private static long checkRange(long value) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException("Value out of range for UnsignedByte: " + value);
        }
        return value;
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
    public int compareTo(UnsignedByte o) {
        return Integer.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnsignedByte && ((UnsignedByte) o).value == value;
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
