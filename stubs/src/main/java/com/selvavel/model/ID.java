// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * An external identity: a type such as c8y_Serial and a value unique within that type.
 */
public class ID implements Serializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String value;

    public ID() {
    }

    public ID(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ID other = (ID) o;
        return Objects.equals(type, other.type) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
