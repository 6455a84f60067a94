package com.selvavel.opcua.client;

import c8y.ua.Node;

import com.selvavel.opcua.client.model.ReferenceInfo;
import com.selvavel.opcua.client.model.ScanData;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.client.UaClient;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.opcfoundation.ua.builtintypes.NodeId;
import org.opcfoundation.ua.common.NamespaceTable;
import org.opcfoundation.ua.core.ReferenceDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Light scanner that scans the node and recursively follows the browsed references.
 */
@Component
@Scope("prototype")
class OpcuaAddressSpaceLightScanner extends BaseAddressSpaceScanner {
    private static final Logger log = LoggerFactory.getLogger(OpcuaAddressSpaceLightScanner.class);

    /**
     * Scan the next node from the scan queue.
     * @param nsTable nsTable
     * @param client opcua client
     * @param result opcua node collector where it gets appended as traversing
     * @return true if a new node was added to the result, otherwise false
     * @throws ServiceException ServiceException
     */
    @Override
    boolean scanNext(NamespaceTable nsTable, UaClient client, List<Node> result) throws ServiceException {
        ScanData scanData = queue.poll();
        if (Objects.isNull(scanData)) {
            return false;
        }
        // A second visit to the same id reuses the references stored on the first visit instead of
        // browsing again.
        boolean nodeTraversed = processedNodes.contains(scanData.getNodeId());
        processedNodes.add(scanData.getNodeId());

        NodeId nodeId = NodeIds.parseNodeId(NodeIds.toNodeId(nsTable, scanData.getNodeId()));
        if (nodeId.isNullNodeId()) {
            // skip null nodeIds
            return false;
        }
        // Ids first met as reference targets are already here as placeholders holding only id and
        // browse name, so they are never read from the server. Only a node that was never a
        // target, such as the starting node, is read with getNode.
        Node currentNode = resolvedNodes.get(scanData.getNodeId());
        if (Objects.isNull(currentNode)) {
            // The node is read without a parent, so a fetched node starts with root ancestry.
            currentNode = doWithRetries(scanData.getNodeId(), "get", skippedNodes,
                    () -> addressSpaceReader.getNode(nsTable, scanData.getNodeId(), client, null));
        }
        if (Objects.isNull(currentNode)) {
            // the node could not be resolved and was skipped
            return false;
        }
        resolvedNodes.putIfAbsent(currentNode.getNodeId(), currentNode);
        // Added to result on the first visit even if browsing below fails.
        if (!nodeTraversed) {
            result.add(currentNode);
        }
        NoArgumentFunctionWrapper<List<ReferenceInfo>> referencesFn;
        if (nodeTraversed) {
            referencesFn = () -> {
                // nullable check is needed as the referenced node could fail / skip and never be resolved
                Node node = resolvedNodes.get(scanData.getNodeId());
                return Objects.isNull(node) ? Collections.emptyList() : node.getReferences();
            };
            // On a revisit, merge in the new parent's ancestry. On the first visit the ancestry
            // was already added when the node was queued.
            addAncestorInfo(currentNode, scanData.getParentNode());
        } else {
            referencesFn = () -> {
                // Every browsed reference is marked hierarchical and has no reference type id. The
                // inverse flag comes from the browse direction.
                List<ReferenceDescription> referenceDescriptions = client.getAddressSpace().browse(nodeId);
                return referenceDescriptions.stream()
                        .map(ref -> new ReferenceInfo(null, NodeIds.expandableNodeIdToNodeId(nsTable, ref.getNodeId()),
                                ref.getBrowseName().toString(), !ref.getIsForward(), true))
                        .collect(Collectors.toList());
            };
        }
        List<ReferenceInfo> references = doWithRetries(nodeId.toString(), "browse", skippedNodes, referencesFn);
        if (Objects.isNull(references)) {
            // browsing was skipped, nothing to follow
            return !nodeTraversed;
        }

        // Stored only on the first visit so that later visits can read them back.
        if (!nodeTraversed) {
            currentNode.setReferences(references);
        }

        // Unlike the full scanner, inverse references are followed too. New targets are always
        // queued; known ones are queued only if shouldContinueTraversing allows it.
        for (ReferenceInfo reference : references) {
            if (!Objects.isNull(reference.getTargetId())) {
                boolean followReference = true;
                Node referencedNode = resolvedNodes.get(reference.getTargetId());
                if (Objects.isNull(referencedNode)) {
                    referencedNode = new Node();
                    referencedNode.setNodeId(reference.getTargetId());
                    referencedNode.setBrowseName(reference.getTargetBrowseName());
                } else {
                    followReference = shouldContinueTraversing(currentNode, referencedNode);
                }
                // Register the target before queuing, so that a second reference to it goes
                // through shouldContinueTraversing instead of being queued again unconditionally.
                resolvedNodes.putIfAbsent(referencedNode.getNodeId(), referencedNode);
                if (followReference) {
                    // Ancestry is given to the target when it is queued, because a placeholder is
                    // never read with a parent.
                    addAncestorInfo(referencedNode, currentNode);
                    queue.add(new ScanData(referencedNode.getNodeId(), currentNode));
                } else if (log.isDebugEnabled()) {
                    log.debug("Skipped traversed path from {} to {}\nancestors: {}, referenced node's ancestors: {}",
                            currentNode.getNodeId(), referencedNode.getNodeId(), currentNode.getAncestorNodeIds(), referencedNode.getAncestorNodeIds());
                }
            } else {
                log.warn("Skipped unresolvable reference node id: {}", reference.getTargetId());
            }
        }
        return !nodeTraversed;
    }

    /**
     * Check if there are more nodes to scan left in the queue
     * @return true if there are more nodes, false otherwise
     */
    @Override
    boolean hasMore() {
        return !queue.isEmpty();
    }
}
