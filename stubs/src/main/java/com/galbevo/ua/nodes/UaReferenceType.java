// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.nodes;

import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;

import java.util.Set;

/**
 * A reference type with its names and the chain of its supertypes.
 */
public class UaReferenceType {

    private final NodeId nodeId;
    private final QualifiedName browseName;
    private final LocalizedText inverseName;
    private final Set<NodeId> typeAndSupertypes;

    public UaReferenceType(NodeId nodeId, QualifiedName browseName, LocalizedText inverseName, Set<NodeId> typeAndSupertypes) {
        this.nodeId = nodeId;
        this.browseName = browseName;
        this.inverseName = inverseName;
        this.typeAndSupertypes = typeAndSupertypes;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public QualifiedName getBrowseName() {
        return browseName;
    }

    /**
     * The name of the inverse direction. A symmetric reference type has none; its name then
     * serves both directions.
     */
    public LocalizedText getInverseName() {
        if (inverseName == null || inverseName.getText() == null || inverseName.getText().isEmpty()) {
            return new LocalizedText(browseName == null ? null : browseName.getName());
        }
        return inverseName;
    }

    /**
     * This type and all its supertypes.
     */
    public Set<NodeId> getTypeAndSupertypes() {
        return typeAndSupertypes;
    }

    /**
     * True when this type is the given one or one of its subtypes.
     */
    public boolean inheritsFrom(NodeId typeId) {
        return typeAndSupertypes.contains(typeId);
    }

    @Override
    public String toString() {
        return "UaReferenceType(" + nodeId + ", " + browseName + ")";
    }
}
