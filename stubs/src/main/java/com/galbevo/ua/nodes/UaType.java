// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.nodes;

import com.galbevo.ua.stack.builtintypes.NodeId;

/**
 * A data type, with the Java class that holds its values in this SDK.
 */
public class UaType {

    private final NodeId nodeId;
    private final Class<?> javaClass;

    public UaType(NodeId nodeId, Class<?> javaClass) {
        this.nodeId = nodeId;
        this.javaClass = javaClass;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    @Override
    public String toString() {
        return "UaType(" + nodeId + ", " + javaClass.getSimpleName() + ")";
    }
}
