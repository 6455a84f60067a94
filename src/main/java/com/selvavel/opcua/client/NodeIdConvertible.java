/*
 * Turns node id strings into NodeId objects for subclasses by resolving them against a namespace
 * table and parsing the result.
 */
package com.selvavel.opcua.client;

import com.galbevo.ua.client.UaClient;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.common.NamespaceTable;

abstract class NodeIdConvertible {

    /**
     * Takes the namespace table from the given client.
     */
    NodeId toNodeId(UaClient client, String nodeIdString) {
        return NodeIds.parseNodeId(NodeIds.toNodeId(client.getNamespaceTable(), nodeIdString));
    }

    NodeId toNodeId(NamespaceTable nsTable, String nodeIdString) {
        return NodeIds.parseNodeId(NodeIds.toNodeId(nsTable, nodeIdString));
    }
}
