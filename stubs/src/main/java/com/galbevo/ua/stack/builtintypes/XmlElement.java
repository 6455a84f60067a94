// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

import java.io.Serializable;
import java.util.Objects;

/**
 * OPC UA XmlElement: XML text.
 */
public final class XmlElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    public XmlElement(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof XmlElement && Objects.equals(value, ((XmlElement) o).value);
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
