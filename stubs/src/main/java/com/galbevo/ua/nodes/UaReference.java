// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.nodes;

import com.galbevo.ua.stack.builtintypes.ExpandedNodeId;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.core.NodeClass;

/**
 * A reference between two nodes. Seen from a node, a forward reference has the node as source,
 * an inverse one has it as target.
 */
public class UaReference {

    private final UaReferenceType referenceType;
    private final ExpandedNodeId sourceId;
    private final ExpandedNodeId targetId;
    /** Class and browse name of the node at the other end, as the browse returned them. */
    private final NodeClass otherNodeClass;
    private final QualifiedName otherBrowseName;

    public UaReference(UaReferenceType referenceType, ExpandedNodeId sourceId, ExpandedNodeId targetId,
                       NodeClass otherNodeClass, QualifiedName otherBrowseName) {
        this.referenceType = referenceType;
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.otherNodeClass = otherNodeClass;
        this.otherBrowseName = otherBrowseName;
    }

    public NodeId getReferenceTypeId() {
        return referenceType.getNodeId();
    }

    public UaReferenceType getReferenceType() {
        return referenceType;
    }

    public ExpandedNodeId getSourceId() {
        return sourceId;
    }

    public ExpandedNodeId getTargetId() {
        return targetId;
    }

    /**
     * True when the given node is the target, i.e. the reference is inverse seen from it.
     */
    public boolean getIsInverse(NodeId nodeId) {
        return targetId != null && targetId.equals(new ExpandedNodeId(nodeId))
                && (sourceId == null || !sourceId.equals(targetId));
    }

    public NodeClass getOtherNodeClass() {
        return otherNodeClass;
    }

    public QualifiedName getOtherBrowseName() {
        return otherBrowseName;
    }

    @Override
    public String toString() {
        return "UaReference(" + sourceId + " -" + referenceType.getBrowseName() + "-> " + targetId + ")";
    }
}
