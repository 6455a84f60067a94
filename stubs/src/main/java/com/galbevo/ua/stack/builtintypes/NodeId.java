// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

import com.galbevo.ua.stack.core.IdType;

import java.io.Serializable;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;

/**
 * OPC UA NodeId: a namespace index and an identifier that is an UnsignedInteger, a String, a
 * UUID or a ByteString. The text form is stored by the gateway, so it follows the standard
 * notation: {@code i=85}, {@code ns=2;s=X}, {@code ns=2;g=<uuid>}, {@code ns=2;b=<base64>};
 * namespace 0 has no prefix.
 */
public final class NodeId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int namespaceIndex;
    private final Object value;

    public NodeId(int namespaceIndex, UnsignedInteger value) {
        this(namespaceIndex, (Object) value);
    }

    public NodeId(int namespaceIndex, int value) {
        this(namespaceIndex, (Object) UnsignedInteger.valueOf(value));
    }

    public NodeId(int namespaceIndex, String value) {
        this(namespaceIndex, (Object) value);
    }

    public NodeId(int namespaceIndex, UUID value) {
        this(namespaceIndex, (Object) value);
    }

    public NodeId(int namespaceIndex, ByteString value) {
        this(namespaceIndex, (Object) value);
    }

    private NodeId(int namespaceIndex, Object value) {
        if (namespaceIndex < 0 || namespaceIndex > 65535) {
            throw new IllegalArgumentException("Namespace index out of range: " + namespaceIndex);
        }
        if (value == null) {
            throw new IllegalArgumentException("NodeId value must not be null");
        }
        this.namespaceIndex = namespaceIndex;
        this.value = value;
    }

    /**
     * Builds a NodeId from an identifier of the given kind. Numbers of any Number type are taken
     * for Numeric and byte arrays for Opaque.
     */
    public static NodeId get(IdType type, int namespaceIndex, Object value) {
        switch (type) {
            case Numeric:
                return new NodeId(namespaceIndex, value instanceof UnsignedInteger ? value
                        : UnsignedInteger.valueOf(((Number) value).longValue()));
            case String:
                return new NodeId(namespaceIndex, (Object) value.toString());
            case Guid:
                return new NodeId(namespaceIndex, value instanceof UUID ? value : UUID.fromString(value.toString()));
            case Opaque:
                return new NodeId(namespaceIndex, value instanceof byte[] ? ByteString.valueOf((byte[]) value) : value);
            default:
                throw new IllegalArgumentException("Unknown id type: " + type);
        }
    }

    /**
     * Parses the standard text form, with or without the "ns=" prefix.
     */
    public static NodeId parseNodeId(String text) {
        if (text == null) {
            throw new IllegalArgumentException("null arg");
        }
        String s = text.trim();
        int ns = 0;
        if (s.startsWith("ns=")) {
            int semi = s.indexOf(';');
            if (semi < 0) {
                throw new IllegalArgumentException("Invalid NodeId: " + text);
            }
            ns = Integer.parseInt(s.substring(3, semi));
            s = s.substring(semi + 1);
        }
        return new NodeId(ns, parseIdentifier(s, text));
    }

    static Object parseIdentifier(String s, String text) {
        if (s.length() < 2 || s.charAt(1) != '=') {
            throw new IllegalArgumentException("Invalid NodeId: " + text);
        }
        String id = s.substring(2);
        switch (s.charAt(0)) {
            case 'i':
                return UnsignedInteger.valueOf(Long.parseLong(id));
            case 's':
                return id;
            case 'g':
                return UUID.fromString(id);
            case 'b':
                return ByteString.valueOf(Base64.getDecoder().decode(id));
            default:
                throw new IllegalArgumentException("Invalid NodeId: " + text);
        }
    }

    public int getNamespaceIndex() {
        return namespaceIndex;
    }

    public Object getValue() {
        return value;
    }

    public IdType getIdType() {
        return idTypeOf(value);
    }

    static IdType idTypeOf(Object value) {
        if (value instanceof UnsignedInteger) {
            return IdType.Numeric;
        } else if (value instanceof String) {
            return IdType.String;
        } else if (value instanceof UUID) {
            return IdType.Guid;
        }
        return IdType.Opaque;
    }

    /**
     * True for the null NodeId of any kind: namespace 0 with 0, an empty string, the zero UUID or
     * an empty ByteString.
     */
    public boolean isNullNodeId() {
        if (namespaceIndex != 0) {
            return false;
        }
        if (value instanceof UnsignedInteger) {
            return ((UnsignedInteger) value).longValue() == 0;
        } else if (value instanceof String) {
            return ((String) value).isEmpty();
        } else if (value instanceof UUID) {
            return ((UUID) value).getMostSignificantBits() == 0 && ((UUID) value).getLeastSignificantBits() == 0;
        }
        return ((ByteString) value).getLength() == 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NodeId)) {
            return false;
        }
        NodeId other = (NodeId) o;
        return namespaceIndex == other.namespaceIndex && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespaceIndex, value);
    }

    @Override
    public String toString() {
        return (namespaceIndex == 0 ? "" : "ns=" + namespaceIndex + ";") + identifierText(value);
    }

    static String identifierText(Object value) {
        switch (idTypeOf(value)) {
            case Numeric:
                return "i=" + value;
            case String:
                return "s=" + value;
            case Guid:
                return "g=" + value;
            default:
                return "b=" + value;
        }
    }
}
