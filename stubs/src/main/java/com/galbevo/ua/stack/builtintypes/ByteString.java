// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;

/**
 * OPC UA ByteString: an immutable byte sequence.
 */
public final class ByteString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] value;

    public ByteString(byte[] value) {
        this.value = value;
    }

    public static ByteString valueOf(byte[] value) {
        return value == null ? null : new ByteString(value);
    }

    public byte[] getValue() {
        return value;
    }

    public int getLength() {
        return value == null ? 0 : value.length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteString && Arrays.equals(value, ((ByteString) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    /**
     * The Base64 form, the same text a NodeId uses after "b=".
     */
    @Override
    public String toString() {
        return value == null ? "null" : Base64.getEncoder().encodeToString(value);
    }
}
