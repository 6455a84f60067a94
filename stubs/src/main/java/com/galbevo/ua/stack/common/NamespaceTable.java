// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.common;

import com.galbevo.ua.stack.builtintypes.ExpandedNodeId;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.core.StatusCodes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The server's namespace array: namespace index to URI, index 0 being the OPC UA namespace.
 */
public class NamespaceTable implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String OPCUA_NAMESPACE = "http://opcfoundation.org/UA/";

    private final List<String> uris = new ArrayList<>();

    public NamespaceTable() {
        uris.add(OPCUA_NAMESPACE);
    }

    public NamespaceTable(String... uris) {
        this.uris.addAll(Arrays.asList(uris));
    }

    /**
     * The URI at the index, or null when the index is not in the table.
     */
    public String getUri(int index) {
        return index >= 0 && index < uris.size() ? uris.get(index) : null;
    }

    /**
     * The index of the URI, or -1 when it is not in the table.
     */
    public int getIndex(String uri) {
        return uris.indexOf(uri);
    }

    public String[] toArray() {
        return uris.toArray(new String[0]);
    }

    /**
     * The local NodeId of an ExpandedNodeId; fails for another server's node or an unknown URI.
     */
    public NodeId toNodeId(ExpandedNodeId expandedNodeId) throws ServiceResultException {
        if (expandedNodeId == null) {
            return null;
        }
        if (!expandedNodeId.isLocal()) {
            throw new ServiceResultException(new StatusCode(StatusCodes.Bad_NodeIdUnknown),
                    "ExpandedNodeId refers to another server: " + expandedNodeId);
        }
        int index = expandedNodeId.getNamespaceIndex();
        if (expandedNodeId.hasNamespaceUri()) {
            index = getIndex(expandedNodeId.getNamespaceUri());
            if (index < 0) {
                throw new ServiceResultException(new StatusCode(StatusCodes.Bad_NodeIdUnknown),
                        "Namespace URI not in the namespace table: " + expandedNodeId.getNamespaceUri());
            }
        }
        return NodeId.get(expandedNodeId.getIdType(), index, expandedNodeId.getValue());
    }

    /**
     * Equal when both resolve to the same local NodeId, or, if either does not resolve, when the
     * two are equal as they are.
     */
    public boolean nodeIdEquals(ExpandedNodeId left, ExpandedNodeId right) {
        try {
            return Objects.equals(toNodeId(left), toNodeId(right));
        } catch (ServiceResultException e) {
            return Objects.equals(left, right);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespaceTable && uris.equals(((NamespaceTable) o).uris);
    }

    @Override
    public int hashCode() {
        return uris.hashCode();
    }

    @Override
    public String toString() {
        return uris.toString();
    }
}
