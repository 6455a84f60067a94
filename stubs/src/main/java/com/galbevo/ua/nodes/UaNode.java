// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.nodes;

import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.core.Identifiers;
import com.galbevo.ua.stack.core.NodeAttributes;
import com.galbevo.ua.stack.core.NodeClass;
import com.galbevo.ua.stack.core.StatusCodes;

import java.util.List;
import java.util.Map;

/**
 * A node read from the server: its attributes and all its references, forward and inverse.
 */
public class UaNode {

    private final NodeId nodeId;
    private final NodeClass nodeClass;
    private final QualifiedName browseName;
    private final LocalizedText displayName;
    private final LocalizedText description;
    private final NodeAttributes attributes;
    private final List<UaReference> references;
    /** The status of reading each attribute, by attribute id. */
    private final Map<UnsignedInteger, StatusCode> attributeStatus;

    public UaNode(NodeId nodeId, NodeClass nodeClass, QualifiedName browseName, LocalizedText displayName,
                  LocalizedText description, NodeAttributes attributes, List<UaReference> references,
                  Map<UnsignedInteger, StatusCode> attributeStatus) {
        this.nodeId = nodeId;
        this.nodeClass = nodeClass;
        this.browseName = browseName;
        this.displayName = displayName;
        this.description = description;
        this.attributes = attributes;
        this.references = references;
        this.attributeStatus = attributeStatus;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public NodeClass getNodeClass() {
        return nodeClass;
    }

    public QualifiedName getBrowseName() {
        return browseName;
    }

    public LocalizedText getDisplayName() {
        return displayName;
    }

    public LocalizedText getDescription() {
        return description;
    }

    public NodeAttributes getAttributes() {
        return attributes;
    }

    public List<UaReference> getReferences() {
        return references;
    }

    /**
     * The method component (forward HasComponent, or a subtype, to a Method) with this browse
     * name, or null.
     */
    public UaMethod getMethod(QualifiedName browseName) {
        for (UaReference r : references) {
            if (!r.getIsInverse(nodeId) && r.getOtherNodeClass() == NodeClass.Method
                    && r.getReferenceType().inheritsFrom(Identifiers.HasComponent)
                    && browseName.equals(r.getOtherBrowseName()) && r.getTargetId() != null) {
                return new UaMethod(NodeId.get(r.getTargetId().getIdType(), r.getTargetId().getNamespaceIndex(),
                        r.getTargetId().getValue()), r.getOtherBrowseName());
            }
        }
        return null;
    }

    /**
     * False when the server says the node has no such attribute (Bad_AttributeIdInvalid).
     */
    public boolean supportsAttribute(UnsignedInteger attributeId) {
        StatusCode status = attributeStatus.get(attributeId);
        return status != null && !StatusCodes.Bad_AttributeIdInvalid.equals(status.getValue());
    }

    @Override
    public String toString() {
        return "UaNode(" + nodeId + ", " + nodeClass + ", " + browseName + ")";
    }
}
