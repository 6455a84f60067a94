/*
 * Walks the address space by reading each queued node in full through OpcuaAddressSpaceReader,
 * passing its parent, and following its forward hierarchical references. Each scanNext call
 * handles one queue entry: on the first visit it caches the node in resolvedNodes and adds it to
 * the result. A later visit through another parent reuses the cached node and merges ancestor
 * info. An optional destination set via setDestNode ends the scan as soon as it is reached, by
 * clearing the queue. Prototype scope gives each lookup its own instance, so the queue and caches
 * are not shared between scans.
 */
package com.selvavel.opcua.client;

import c8y.ua.Node;

import com.selvavel.opcua.client.model.ReferenceInfo;
import com.selvavel.opcua.client.model.ScanData;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.client.UaClient;
import com.galbevo.ua.stack.common.NamespaceTable;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class OpcuaAddressSpaceFullScanner extends BaseAddressSpaceScanner {
    private static final Logger log = LoggerFactory.getLogger(OpcuaAddressSpaceFullScanner.class);

    private Node destNode = null;

    @Override
    boolean scanNext(NamespaceTable namespaceTable, UaClient client, List<Node> result) throws ServiceException {
        // use all static references from the node
        ScanData scanData = queue.poll();
        if (Objects.isNull(scanData))
        {
            log.debug("Current scan data is null, skipping");
            return false;
        }

        logScanData(scanData);

        Node currentNode = scanData.getNode();
        if (Objects.isNull(currentNode) || Objects.isNull(currentNode.getNodeId())) {
            return false;
        }

        String nodeId = currentNode.getNodeId();

        NoArgumentFunctionWrapper<Node> getNodeFn;
        // A node can be queued more than once, because targets enter resolvedNodes only after they
        // are scanned; a later entry reuses the cached node and records the extra parent instead
        // of reading it again.
        if (resolvedNodes.containsKey(nodeId)) {
            Node traversedNode = resolvedNodes.get(nodeId);
            getNodeFn = () -> traversedNode;
            log.debug("Adding ancestor info for the resolved nodeId: {}", nodeId);
            addAncestorInfo(traversedNode, scanData.getParentNode());
        } else {
            log.debug("Resolved nodes does not contain nodeId: {}. Getting node from server", nodeId);
            getNodeFn = () -> addressSpaceReader.getNode(namespaceTable, currentNode, client, scanData.getParentNode());
        }

        final Node node = doWithRetries(nodeId, "get", skippedNodes, getNodeFn);
        log.trace("Retrieved node (from server or from resolved nodes): {}", node);

        if (Objects.isNull(node)) {
            log.debug("Retrieved node is null, returning false");
            return false;
        }

        // Clearing the queue makes hasMore false, so the caller stops after the destination is
        // returned.
        if (Objects.nonNull(destNode) && NodeIds.nodeIdEquals(namespaceTable, destNode.getNodeId(), nodeId)) {
            log.info("Destination node found {} using forward references", destNode.getNodeId());
            resolvedNodes.put(nodeId, node);
            result.add(node);
            queue.clear();
            return true;
        }

        for (ReferenceInfo ri : node.getReferences()) {
            if (!ri.isInverse() && ri.isHierarchical() && Objects.nonNull(ri.getTargetId())) {
                // Unresolved targets are always queued; resolved ones are queued only if
                // shouldContinueTraversing allows it.
                boolean followReference = !resolvedNodes.containsKey(ri.getTargetId());
                if (!followReference) {
                    Node refNode = resolvedNodes.get(ri.getTargetId());
                    followReference = Objects.nonNull(refNode) && shouldContinueTraversing(node, refNode);
                    if (!followReference) {
                        log.debug("Skipped traversed path from {} to {}\nancestors: {}, referenced node's ancestors: {}",
                                node.getNodeId(), refNode.getNodeId(), node.getAncestorNodeIds(), refNode.getAncestorNodeIds());
                    }
                }

                if (followReference) {
                    log.debug("Adding reference node to the scan queue, reference nodeId: {}, parent nodeId: {}",
                            ri.getTargetId(), node.getNodeId());
                    // Only the id is set on the queued node; the full node is read when it is
                    // dequeued, with this node as its parent.
                    queue.add(new ScanData(Node.builder().nodeId(ri.getTargetId()).build(), node));
                }
            }
        }

        // Only the first visit adds the node to result and returns true; repeat visits add nothing
        // and return false.
        if (!resolvedNodes.containsKey(nodeId)) {
            log.debug("Adding to the scan result and resolved nodes list for nodeId: {}", nodeId);
            result.add(node);
            resolvedNodes.put(nodeId, node);
            log.debug("Scan for current node: {} returning: true", nodeId);
            return true;
        }
        log.debug("Scan for current node: {} returning: false", nodeId);
        return false;
    }

    public void setDestNode(Node destNode) {
        this.destNode = destNode;
    }
}
