// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * OPC UA Variant: holds any value, a scalar or an array (Java array, possibly nested).
 */
public final class Variant implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final Variant NULL = new Variant(null);

    private final Object value;

    public Variant(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public boolean isArray() {
        return value != null && value.getClass().isArray();
    }

    /**
     * The element class of an array (innermost for nested arrays), or the class of a scalar;
     * null for an empty Variant.
     */
    public Class<?> getCompositeClass() {
        if (value == null) {
            return null;
        }
        Class<?> c = value.getClass();
        while (c.isArray()) {
            c = c.getComponentType();
        }
        return c;
    }

    /**
     * The value as the given class if it is one, otherwise the default.
     */
    public <T> T asClass(Class<T> clazz, T defaultValue) {
        return clazz.isInstance(value) ? clazz.cast(value) : defaultValue;
    }

    /**
     * A numeric value as an int (a boolean as 1 or 0, a text parsed).
     */
    public int intValue() {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        } else if (value instanceof String) {
            return Integer.parseInt(((String) value).trim());
        }
        throw new ClassCastException("Not a number: " + value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Variant && Objects.deepEquals(value, ((Variant) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[]{value});
    }

    @Override
    public String toString() {
        if (value == null) {
            return "(null)";
        }
        if (isArray()) {
            return Arrays.deepToString(new Object[]{value}).replaceFirst("^\\[", "").replaceFirst("]$", "");
        }
        return value.toString();
    }
}
