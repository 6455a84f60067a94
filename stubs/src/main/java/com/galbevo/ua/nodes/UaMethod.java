// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.nodes;

import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;

/**
 * A method component of an object or object type.
 */
public class UaMethod {

    private final NodeId nodeId;
    private final QualifiedName browseName;

    public UaMethod(NodeId nodeId, QualifiedName browseName) {
        this.nodeId = nodeId;
        this.browseName = browseName;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public QualifiedName getBrowseName() {
        return browseName;
    }

    @Override
    public String toString() {
        return "UaMethod(" + nodeId + ", " + browseName + ")";
    }
}
