// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.builtintypes;

import com.galbevo.ua.stack.core.IdType;

import java.io.Serializable;
import java.util.Objects;

/**
 * OPC UA ExpandedNodeId: a NodeId identifier with either a namespace index or a namespace URI,
 * and a server index (0 = this server).
 */
public final class ExpandedNodeId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final UnsignedInteger serverIndex;
    private final int namespaceIndex;
    private final String namespaceUri;
    private final Object value;

    public ExpandedNodeId(NodeId nodeId) {
        this(UnsignedInteger.ZERO, nodeId.getNamespaceIndex(), null, nodeId.getValue());
    }

    public ExpandedNodeId(String namespaceUri, Object value) {
        this(UnsignedInteger.ZERO, 0, namespaceUri, value);
    }

    public ExpandedNodeId(UnsignedInteger serverIndex, int namespaceIndex, Object value) {
        this(serverIndex, namespaceIndex, null, value);
    }

    public ExpandedNodeId(UnsignedInteger serverIndex, String namespaceUri, Object value) {
        this(serverIndex, 0, namespaceUri, value);
    }

    private ExpandedNodeId(UnsignedInteger serverIndex, int namespaceIndex, String namespaceUri, Object value) {
        this.serverIndex = serverIndex == null ? UnsignedInteger.ZERO : serverIndex;
        this.namespaceIndex = namespaceIndex;
        this.namespaceUri = namespaceUri;
        this.value = normalize(value);
    }

    private static Object normalize(Object value) {
        if (value instanceof Number && !(value instanceof UnsignedInteger)) {
            return UnsignedInteger.valueOf(((Number) value).longValue());
        }
        if (value instanceof byte[]) {
            return ByteString.valueOf((byte[]) value);
        }
        return value;
    }

    /**
     * Parses "[svr=n;][ns=n;|nsu=uri;]&lt;i|s|g|b&gt;=id".
     */
    public static ExpandedNodeId parseExpandedNodeId(String text) {
        if (text == null) {
            throw new IllegalArgumentException("null arg");
        }
        String s = text.trim();
        long svr = 0;
        int ns = 0;
        String nsu = null;
        if (s.startsWith("svr=")) {
            int semi = s.indexOf(';');
            svr = Long.parseLong(s.substring(4, semi));
            s = s.substring(semi + 1);
        }
        if (s.startsWith("nsu=")) {
            int semi = s.indexOf(';');
            nsu = s.substring(4, semi);
            s = s.substring(semi + 1);
        } else if (s.startsWith("ns=")) {
            int semi = s.indexOf(';');
            ns = Integer.parseInt(s.substring(3, semi));
            s = s.substring(semi + 1);
        }
        return new ExpandedNodeId(UnsignedInteger.valueOf(svr), ns, nsu, NodeId.parseIdentifier(s, text));
    }

    public UnsignedInteger getServerIndex() {
        return serverIndex;
    }

    public int getNamespaceIndex() {
        return namespaceIndex;
    }

    public String getNamespaceUri() {
        return namespaceUri;
    }

    public Object getValue() {
        return value;
    }

    public IdType getIdType() {
        return NodeId.idTypeOf(value);
    }

    public boolean isLocal() {
        return serverIndex.longValue() == 0;
    }

    public boolean hasNamespaceUri() {
        return namespaceUri != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ExpandedNodeId)) {
            return false;
        }
        ExpandedNodeId other = (ExpandedNodeId) o;
        return serverIndex.equals(other.serverIndex) && namespaceIndex == other.namespaceIndex
                && Objects.equals(namespaceUri, other.namespaceUri) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serverIndex, namespaceIndex, namespaceUri, value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (serverIndex.longValue() != 0) {
            sb.append("svr=").append(serverIndex).append(';');
        }
        if (namespaceUri != null) {
            sb.append("nsu=").append(namespaceUri).append(';');
        } else if (namespaceIndex != 0) {
            sb.append("ns=").append(namespaceIndex).append(';');
        }
        return sb.append(NodeId.identifierText(value)).toString();
    }
}
