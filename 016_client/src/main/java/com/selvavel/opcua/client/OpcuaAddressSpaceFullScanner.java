/*
 * Each scanNext call takes one queued node, gets it through the address space reader with retries,
 * and queues the targets of its forward hierarchical references for later calls. It shares the
 * base class's queue and resolvedNodes map, which link successive calls. The queue must first be
 * seeded through init, or the first call returns false. Only a node's first visit adds it to
 * result and returns true.
 */
package com.selvavel.opcua.client;

import c8y.ua.Node;

import com.selvavel.opcua.client.model.ReferenceInfo;
import com.selvavel.opcua.client.model.ScanData;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.client.UaClient;

import java.util.List;
import java.util.Objects;

import org.opcfoundation.ua.common.NamespaceTable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * full scanner which scans all nodes, following non-inverse hierarchical references.
 */
@Component
@Scope(value = "prototype")
public class OpcuaAddressSpaceFullScanner extends BaseAddressSpaceScanner {
    private static final Logger log = LoggerFactory.getLogger(OpcuaAddressSpaceFullScanner.class);

    @Override
    boolean scanNext(NamespaceTable nsTable, UaClient client, List<Node> result) throws ServiceException {
        ScanData scanData = queue.poll();
        if (scanData == null) {
            return false;
        }
        String nodeId = scanData.getNodeId();
        if (nodeId == null) {
            return false;
        }
        NoArgumentFunctionWrapper<Node> getNodeFn;

        // A revisited node is not fetched again: the stored object is reused, and the new parent's
        // paths and ancestors are merged into it first.
        if (resolvedNodes.containsKey(nodeId)) {
            Node traversedNode = resolvedNodes.get(nodeId);
            getNodeFn = () -> traversedNode;
            addAncestorInfo(traversedNode, scanData.getParentNode());
        } else {
            getNodeFn = () -> addressSpaceReader.getNode(nsTable, nodeId, client, scanData.getParentNode());
        }
        // This is null when retries run out or the server times out; the node then counts as
        // skipped and nothing is queued.
        Node node = doWithRetries(nodeId, "get", skippedNodes, getNodeFn);
        if (Objects.isNull(node)) {
            return false;
        }
        for (ReferenceInfo ri: node.getReferences()) {
            if (!ri.isInverse() && ri.isHierarchical() && Objects.nonNull(ri.getTargetId())) {
                // An unseen target is always queued. A known one is queued only if the current
                // node's ancestor paths are not all contained in the target's, and none of those
                // paths repeats an id.
                boolean followReference = !resolvedNodes.containsKey(ri.getTargetId());
                if(!followReference) {
                    Node refNode = resolvedNodes.get(ri.getTargetId());
                    followReference = Objects.nonNull(refNode) && shouldContinueTraversing(node, refNode);
                    if (!followReference) {
                        log.debug("Skipped traversed path from {} to {}\nancestors: {}, referenced node's ancestors: {}",
                                node.getNodeId(), refNode.getNodeId(), node.getAncestorNodeIds(),refNode.getAncestorNodeIds());
                    }
                }
                if (followReference) {
                    queue.add(new ScanData(ri.getTargetId(), node));
                }
            }
        }
        // Revisits return false even when they queued references.
        if (!resolvedNodes.containsKey(nodeId)) {
            result.add(node);
            resolvedNodes.put(nodeId, node);
            return true;
        }
        return false;
    }
}
