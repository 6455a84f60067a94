// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.idtype;

import com.google.common.base.Function;

import java.io.Serializable;
import java.util.Objects;

/**
 * The platform's own id of an object (managed object, alarm, event, operation ...). In JSON it is
 * a plain string.
 */
public class GId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;

    protected GId() {
    }

    public GId(String value) {
        this.value = value;
    }

    /**
     * Null gives null.
     */
    public static GId asGId(String value) {
        return value == null ? null : new GId(value);
    }

    /**
     * Null gives null.
     */
    public static GId asGId(Long value) {
        return value == null ? null : new GId(String.valueOf(value));
    }

    /**
     * Returns the same id; null gives null.
     */
    public static GId asGId(GId value) {
        return value;
    }

    /**
     * {@link #asGId(String)} as a function, for transforming collections of strings.
     */
    public static Function<String, GId> asGId() {
        return GId::asGId;
    }

    /**
     * Null gives null.
     */
    public static String asString(GId id) {
        return id == null ? null : id.getValue();
    }

    public String getValue() {
        return value;
    }

    /**
     * The value read as a number; throws NumberFormatException when it is not one.
     */
    public Long getLong() {
        return value == null ? null : Long.valueOf(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GId)) {
            return false;
        }
        return Objects.equals(value, ((GId) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
