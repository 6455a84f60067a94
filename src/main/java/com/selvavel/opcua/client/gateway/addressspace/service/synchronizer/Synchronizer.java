/*
 * Provides store-independent steps for keeping a stored address space consistent after a partial
 * scan; callers pass lookup, update and delete callbacks keyed by node id, so the same logic can
 * drive any store. One step detaches a rescanned start node from parents it no longer has; the
 * other decides whether a node missing from the scan is deleted outright or only stripped of the
 * paths that run through the start node.
 */
package com.selvavel.opcua.client.gateway.addressspace.service.synchronizer;

import c8y.ua.Node;

import com.selvavel.opcua.client.gateway.addressspace.exception.AbsPathResolveException;
import com.selvavel.opcua.client.model.ReferenceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class Synchronizer {

    public void removeParentChildRefIfStartNodeParentChanged(Node startNodeWithNsu,
                                                             Set<List<String>> localStartNodeAncestorPaths,
                                                             Set<List<String>> scannedStartNodeAncestorPaths,
                                                             Function<String, Optional<Node>> findNodeFn,
                                                             Consumer<Node> updateNodeFn) {
        // Nothing to detach when either side has no ancestor paths or both sides agree.
        if (Objects.isNull(localStartNodeAncestorPaths) || Objects.isNull(scannedStartNodeAncestorPaths)
                || localStartNodeAncestorPaths.equals(scannedStartNodeAncestorPaths)) {
            return;
        }

        for (List<String> localStartNodeAncestorPath : localStartNodeAncestorPaths) {
            if (!scannedStartNodeAncestorPaths.contains(localStartNodeAncestorPath)) {
                // The last id of an ancestor path is taken as the direct parent; an empty path
                // would make this get fail with an index error.
                final String parentNodeIdWithNsu = localStartNodeAncestorPath.get(localStartNodeAncestorPath.size() - 1);
                final Optional<Node> parentNode = findNodeFn.apply(parentNodeIdWithNsu);
                if (parentNode.isPresent()) {
                    final List<ReferenceInfo> referenceInfos = parentNode.get().getReferences();
                    ReferenceInfo refToRemove = null;
                    // Only the first forward (non-inverse) reference from that parent to the start
                    // node is removed per stale path. Example: stored ancestors {[R, P1]}, scanned
                    // {[R, P2]}; P1 is looked up and its forward reference to the start node is
                    // dropped.
                    for (ReferenceInfo referenceInfo: referenceInfos) {
                        if (!referenceInfo.isInverse() && startNodeWithNsu.getNodeId().equals(referenceInfo.getTargetId())) {
                            refToRemove = referenceInfo;
                            break;
                        }
                    }

                    // The reference list returned by the parent is changed in place, and
                    // updateNodeFn then saves the parent.
                    if (Objects.nonNull(refToRemove)) {
                        referenceInfos.remove(refToRemove);
                        updateNodeFn.accept(parentNode.get());
                    }
                }
            }
        }
    }

    /**
     * A node whose ancestor paths all run through the start node, or which has no ancestor paths,
     * is deleted; otherwise only its paths through the start node are removed.
     */
    public void updateAddressSpaceForDeletedNode(Node startNodeWithNsu, Node deletedNodeWithNsu,
                                                 Function<String, Optional<Node>> findNodeFn,
                                                 Consumer<Node> updateNodeFn,
                                                 Consumer<String> deleteNodeFn) {
        boolean isSafeToDelete = true;
        log.info("Removal of node {} is detected in sub-tree", deletedNodeWithNsu.getNodeId());

        // Paths through the start node are ignored, because the scan just showed the node is gone
        // from there.
        for (List<String> ancestors : deletedNodeWithNsu.getAncestorNodeIds()) {
            if (ancestors.contains(startNodeWithNsu.getNodeId())) {
                continue;
            }

            String parentNodeId = ancestors.get(ancestors.size() - 1);
            Optional<Node> nodeMoMaybe = findNodeFn.apply(parentNodeId);
            // Example: ancestors {[R, S, P], [R, Q]} with start S; [R, S, P] is skipped, Q is
            // found, so the node is kept and only the S-related paths are stripped.
            if (nodeMoMaybe.isPresent()) {
                // Still referenced by a parent outside the partial tree, so the node must not be deleted
                isSafeToDelete = false;
                break;
            }
        }

        if (isSafeToDelete) {
            log.info("Node {} is safe to remove", deletedNodeWithNsu.getNodeId());
            deleteNodeFn.accept(deletedNodeWithNsu.getNodeId());
        } else {
            log.info("Node {} is removed from partial path but has still have other existing references. Removing only paths with partial scan start node",
                    deletedNodeWithNsu.getNodeId());
            Set<List<String>> absPaths = deletedNodeWithNsu.getAbsolutePaths();
            Set<List<String>> ancestorNodeIds = deletedNodeWithNsu.getAncestorNodeIds();
            List<List<String>> absPathsToRemove = new ArrayList<>();
            List<List<String>> ancestorsToRemove = new ArrayList<>();
            for (List<String> ancestors: ancestorNodeIds) {
                if (ancestors.contains(startNodeWithNsu.getNodeId())) {
                    ancestorsToRemove.add(ancestors);
                    try {
                        // A failed resolution skips only that absolute path; the ancestor path is
                        // still removed.
                        List<String> correspondingAbsPath = resolveCorrespondingAbsPath(ancestors, deletedNodeWithNsu, findNodeFn);
                        absPathsToRemove.add(correspondingAbsPath);
                    } catch (AbsPathResolveException e) {
                        log.error("Cannot resolve corresponding absolute path to be removed, Reason: {}", e.getMessage());
                    }
                }
            }
            absPaths.removeAll(absPathsToRemove);
            ancestorNodeIds.removeAll(ancestorsToRemove);
            // The stripped node is saved back through updateNodeFn, so the caller's store sees the
            // reduced path sets.
            updateNodeFn.accept(deletedNodeWithNsu);
            log.debug("Updated paths for node {}, absolute paths: {}, ancestor nodes: {}", deletedNodeWithNsu.getNodeId(),
                    deletedNodeWithNsu.getAbsolutePaths(), deletedNodeWithNsu.getAncestorNodeIds());
        }
    }

    /**
     * Rebuilds an absolute path as the browse names of each ancestor in path order followed by the
     * node's own browse name; it matches a stored absolute path only when stored paths use that
     * same form, and every ancestor must be found through findNodeFn.
     */
    private List<String> resolveCorrespondingAbsPath(List<String> ancestorNodeIds,
                                                     Node currentNode,
                                                     Function<String, Optional<Node>> findNodeFn) throws AbsPathResolveException {

        List<String> absPath = new ArrayList<>();
        for (String nodeId : ancestorNodeIds) {
            Optional<Node> ancestorNode = findNodeFn.apply(nodeId);
            if (ancestorNode.isPresent()) {
                absPath.add(ancestorNode.get().getBrowseName());
            } else {
                throw new AbsPathResolveException("Cannot find ancestor node's browse name" + nodeId);
            }
        }
        absPath.add(currentNode.getBrowseName());

        return absPath;
    }


}
