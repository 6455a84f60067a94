/*
 * Walks an OPC UA address space upward, from queued nodes to their parents. Each scanNext call
 * polls one queued entry, fetches the node with retries, queues the targets of its inverse
 * hierarchical references, and records the node once in result and in resolvedNodes. When the
 * queue is empty, it walks down from the Root folder through the resolved nodes and attaches
 * ancestor info to each child it reaches. The queue and node maps are inherited state shared
 * across calls.
 */
package com.selvavel.opcua.client;

import c8y.ua.Node;

import com.selvavel.opcua.client.model.ReferenceInfo;
import com.selvavel.opcua.client.model.ScanData;
import com.galbevo.ua.client.UaClient;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.Identifiers;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class OpcuaAddressSpaceReverseFullScanner extends BaseAddressSpaceScanner {
    
    private final static Logger log = LoggerFactory.getLogger(OpcuaAddressSpaceReverseFullScanner.class);

    @Override
    boolean scanNext(NamespaceTable nsTable, UaClient client, List<Node> result) {
        ScanData scanData = queue.poll();
        
        if (scanData == null) {
            return false;
        }
        
        Node currentNode = scanData.getNode();
        // An entry without a node id cannot be resolved and is dropped.
        if (currentNode == null || currentNode.getNodeId() == null) {
            return false;
        }
        String nodeId = NodeIds.toNodeId(nsTable, currentNode.getNodeId());
        // A node reached through two parents is fetched only once, but dropping the duplicate can
        // still finish the scan.
        if (resolvedNodes.containsKey(nodeId)) {
            if (!hasMore()) {
                // if no more, then add ancestor info to all nodes
                addAncestorInfoToResolvedChildren(Identifiers.RootFolder.toString());
            }
            return false;
        }

        NoArgumentFunctionWrapper<Node> getNodeFn = () ->
            addressSpaceReader.getNode(nsTable, currentNode, client, null);
        Node node = doWithRetries(nodeId, "get", skippedNodes, getNodeFn);

        // If the fetch failed on the last queued entry, ancestor info is still filled in.
        if (Objects.isNull(node)) {
            if (!hasMore()) {
                // if no more, then add ancestor info to all nodes
                addAncestorInfoToResolvedChildren(Identifiers.RootFolder.toString());
            }
            return false;
        }
        for (ReferenceInfo ri: node.getReferences()) {
            // Inverse hierarchical references lead from a child to its parent, so the scan climbs
            // toward the Root folder.
            if (ri.isInverse() && ri.isHierarchical() && Objects.nonNull(ri.getTargetId())) {
                Node parentNode = Node.builder().nodeId(ri.getTargetId()).build();
                queue.add(new ScanData(parentNode, null));
            }
        }
        if (!resolvedNodes.containsKey(nodeId)) {
            result.add(node);
            resolvedNodes.put(nodeId, node);
        }
        if (NodeIds.isRootFolderNodeId(nodeId) && !hasMore()) {
            // node is Root folder and there are no more nodes to resolve
            addAncestorInfoToResolvedChildren(nodeId);
            return false;
        }
        return true;
    }

    private void addAncestorInfoToResolvedChildren(String startNodeId) {
        Node node = resolvedNodes.get(startNodeId);
        // Nothing is done if the starting node was never resolved.
        if (node == null) {
            return;
        }
        // Only forward hierarchical references to resolved nodes are followed, and only when
        // shouldContinueTraversing allows it.
        for (ReferenceInfo ri: node.getReferences()) {
            if (!ri.isInverse() && ri.isHierarchical() && Objects.nonNull(ri.getTargetId()) &&
                resolvedNodes.containsKey(ri.getTargetId()) &&
                shouldContinueTraversing(node, resolvedNodes.get(ri.getTargetId()))) {
                // node has a hierarchical non-inverse relation to a resolved child node
                addAncestorInfo(resolvedNodes.get(ri.getTargetId()), node);
                // Recursion depth grows with the depth of the resolved hierarchy.
                addAncestorInfoToResolvedChildren(ri.getTargetId());
            }
        }
    }
}
