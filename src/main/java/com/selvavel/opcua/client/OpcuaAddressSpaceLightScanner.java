/*
 * Walks the address space, reading full node data only for entries not already cached and listing
 * children with a live forward browse of hierarchical references. Each scanNext call handles one
 * queue entry. It marks the id in processedNodes and takes the node from resolvedNodes or the
 * server. On the first visit it adds the node to the result and browses its references; later
 * visits reuse the stored ones. Each reference target is registered in resolvedNodes as a
 * placeholder holding id, browse name and ancestor info, so when that entry is dequeued it comes
 * from the cache rather than from the server. Targets already known are queued again only if
 * shouldContinueTraversing allows it.
 */
package com.selvavel.opcua.client;

import c8y.ua.Node;

import com.selvavel.opcua.client.model.ReferenceInfo;
import com.selvavel.opcua.client.model.ScanData;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.client.UaClient;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.common.NamespaceTable;
import com.galbevo.ua.stack.core.BrowseDirection;
import com.galbevo.ua.stack.core.Identifiers;
import com.galbevo.ua.stack.core.ReferenceDescription;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Scope("prototype")
class OpcuaAddressSpaceLightScanner extends BaseAddressSpaceScanner {
    private static final Logger log = LoggerFactory.getLogger(OpcuaAddressSpaceLightScanner.class);

    @Override
    boolean scanNext(NamespaceTable namespaceTable, UaClient client, List<Node> result) throws ServiceException {
        // "traverse" references dynamically, without all the static description of the nodes
        ScanData scanData = queue.poll();
        if (Objects.isNull(scanData))
        {
            log.debug("Current scan data is null, skipping");
            return false;
        }

        logScanData(scanData);

        Node node = scanData.getNode();
        if (Objects.isNull(node) || Objects.isNull(node.getNodeId()))
        {
            return false;
        }
        final String nodeId = node.getNodeId();
        // The flag is taken before the add, so it is false exactly on the first dequeue of this
        // id; it decides whether the node is added to result and browsed.
        final boolean nodeTraversed = processedNodes.contains(nodeId);
        processedNodes.add(nodeId);
        log.debug("NodeId: {}, traversedState: {}", nodeId, nodeTraversed);

        // The id string is converted with the namespace table into a NodeId for browsing; a null
        // NodeId ends the call, though the id is already marked processed.
        NodeId nodeIdWithIndex = NodeIds.parseNodeId(NodeIds.toNodeId(namespaceTable, nodeId));
        if (nodeIdWithIndex.isNullNodeId())
        {
            log.debug("Current scanned nodeId: {} has null nodeId with index, returning false", nodeId);
            return false;
        }

        // Placeholders stored by earlier calls are found here, so only entries without one, such
        // as the first seeded node, are read from the server, and that read passes no parent.
        Node currentNode = resolvedNodes.get(nodeId);
        if (Objects.isNull(currentNode)) {
            log.debug("Resolved nodes does not contain nodeId: {}. Getting node from server", nodeId);
            currentNode = doWithRetries(nodeId, "get", skippedNodes,
                    () -> addressSpaceReader.getNode(namespaceTable, node, client, null));
        }

        if (Objects.isNull(currentNode)) {
            log.debug("Retrieved node is null, returning false");
            return false;
        }

        log.debug("Adding (if absent) node to the resolved nodes for nodeId: {} ", currentNode.getNodeId());
        // putIfAbsent keeps any placeholder already stored, whose ancestor info was built from its
        // parents.
        resolvedNodes.putIfAbsent(currentNode.getNodeId(), currentNode);

        if (!nodeTraversed) {
            log.debug("Adding to the scan result for nodeId: {}", currentNode.getNodeId());
            result.add(currentNode);
        }

        NoArgumentFunctionWrapper<List<ReferenceInfo>> referencesFn;
        // On a repeat visit, the references stored on the first visit are reused without browsing,
        // and the new parent's paths and ancestors are merged into the node.
        if (nodeTraversed) {
            referencesFn = () -> {
                Node traversedNode = resolvedNodes.get(nodeId);
                log.debug("Return reference info for resolved nodeId: {}", nodeId);
                return Objects.isNull(traversedNode) ? Collections.emptyList() : traversedNode.getReferences();
            };
            log.debug("Adding ancestor info for the resolved nodeId: {}", nodeId);
            addAncestorInfo(currentNode, scanData.getParentNode());
        } else {
            // Browses forward over HierarchicalReferences; each description becomes a
            // ReferenceInfo with its target id converted through the namespace table, its browse
            // name as text, an inverse flag negated from isForward, and the hierarchical flag set.
            referencesFn = () -> {
                log.debug("Browsing nodeId: {}", nodeIdWithIndex);
                List<ReferenceDescription> browsedReferences = client.getAddressSpace().browse(nodeIdWithIndex, BrowseDirection.Forward, Identifiers.HierarchicalReferences);
                return browsedReferences.stream()
                        .map(ref -> new ReferenceInfo(null,
                                NodeIds.expandableNodeIdToNodeId(namespaceTable, ref.getNodeId()),
                                ref.getBrowseName().toString(), !ref.getIsForward(), true))
                        .collect(Collectors.toList());
            };
        }

        List<ReferenceInfo> references = doWithRetries(nodeId.toString(), "browse", skippedNodes, referencesFn);
        log.debug("NodeId: {}, reference info: {}", nodeId, references);

        if (!nodeTraversed) {
            log.debug("Setting reference info for current node, nodeId: {}", nodeId);
            // References are stored only on the first visit so that later visits can read them
            // back; if the browse was skipped, null is stored.
            currentNode.setReferences(references);
        }

        // Null from a skipped browse counts as empty too, and the node is still reported as new on
        // its first visit.
        if (CollectionUtils.isEmpty(references)) {
            log.debug("References empty for nodeId: {}, returning: {}", nodeId, !nodeTraversed);
            return !nodeTraversed; // for "leaves" need to add them to the list, but for others should have been added before
        }

        for (ReferenceInfo reference : references) {
            if (Objects.isNull(reference.getTargetId())) {
                log.warn("Skipped unresolvable reference node id: {}", reference.getTargetId());
                continue;
            }

            boolean followReference = true;

            // A new target becomes a placeholder with just its id and browse name and is always
            // followed; a known target is followed only if shouldContinueTraversing allows it.
            Node referencedNode = resolvedNodes.get(reference.getTargetId());
            if (Objects.isNull(referencedNode)) {
                referencedNode = new Node();
                referencedNode.setNodeId(reference.getTargetId());
                referencedNode.setBrowseName(reference.getTargetBrowseName());
            } else {
                followReference = shouldContinueTraversing(currentNode, referencedNode);
            }

            log.debug("Adding (if absent) reference nodeId: {} to the resolved nodes", referencedNode.getNodeId());
            resolvedNodes.putIfAbsent(referencedNode.getNodeId(), referencedNode);

            if (followReference) {
                log.debug("Adding ancestor info for the reference nodeId: {}", referencedNode.getNodeId());
                // Ancestor info is attached before queuing, because placeholders are not read from
                // the server and would otherwise reach the queue head with no paths or ancestors.
                addAncestorInfo(referencedNode, currentNode);

                log.debug("Adding reference node to the scan queue, reference nodeId: {}, parent nodeId: {}",
                        referencedNode.getNodeId(), currentNode.getNodeId());
                // The queued node carries only the id; at dequeue the placeholder in resolvedNodes
                // is used in its place.
                queue.add(new ScanData(Node.builder().nodeId(referencedNode.getNodeId()).build(), currentNode));
            } else if (log.isDebugEnabled()) {
                log.debug("Skipped traversed path from {} to {}\nancestors: {}, referenced node's ancestors: {}",
                        currentNode.getNodeId(), referencedNode.getNodeId(),
                        currentNode.getAncestorNodeIds(), referencedNode.getAncestorNodeIds());
            }
        }

        log.debug("Scan for current node: {} returning: {}", currentNode.getNodeId(), !nodeTraversed);
        // True only on the first visit, when the node was added to result.
        return !nodeTraversed;
    }

    @Override
    boolean hasMore() {
        // Scanning goes on while any entry remains, including entries queued during the last call.
        return !queue.isEmpty();
    }
}
