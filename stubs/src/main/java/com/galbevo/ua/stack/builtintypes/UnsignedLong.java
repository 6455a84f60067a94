// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

import java.math.BigInteger;

/**
 * OPC UA UInt64: an unsigned 64-bit number, held in a BigInteger.
 */
public final class UnsignedLong extends Number implements Comparable<UnsignedLong> {

    private static final long serialVersionUID = 1L;

    private static final BigInteger MAX = new BigInteger("18446744073709551615");

    public static final UnsignedLong ZERO = new UnsignedLong(BigInteger.ZERO);
    private final BigInteger value;

    public UnsignedLong(BigInteger value) {
        if (value.signum() < 0 || value.compareTo(MAX) > 0) {
            throw new IllegalArgumentException("Value out of range for UnsignedLong: " + value);
        }
        this.value = value;
    }

    public UnsignedLong(long value) {
        this(BigInteger.valueOf(value));
    }

    public static UnsignedLong valueOf(long value) {
        return new UnsignedLong(value);
    }

    public static UnsignedLong valueOf(BigInteger value) {
        return new UnsignedLong(value);
    }

    public BigInteger bigIntegerValue() {
        return value;
    }

    @Override
    public int intValue() {
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public float floatValue() {
        return value.floatValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public int compareTo(UnsignedLong o) {
        return value.compareTo(o.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UnsignedLong && ((UnsignedLong) o).value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
