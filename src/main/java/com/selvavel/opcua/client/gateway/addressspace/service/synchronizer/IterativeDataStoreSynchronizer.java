/*
 * Reconciles a stored address space with the result of a scan that starts at one node, and returns
 * the merged node list. syncAddressSpace indexes the stored nodes by node id in a
 * LocalAddressSpace, which also marks the partial tree: the start node plus every stored node with
 * an ancestor path through it. It then detaches the start node from stored parents it no longer
 * has, folds each scanned node in with the stored paths that still hold, and finally handles
 * partial-tree nodes the scan no longer found. All three steps read and write one id-keyed map, so
 * their order matters.
 */
package com.selvavel.opcua.client.gateway.addressspace.service.synchronizer;

import c8y.ua.Node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class IterativeDataStoreSynchronizer extends Synchronizer implements AddressSpaceDataStoreSynchronizer {

    /**
     * The result is built from the map's values, so its order follows the ConcurrentHashMap rather
     * than either input list; a node id present in both inputs ends up with the scanned node.
     */
    @Override
    public List<Node> syncAddressSpace(List<Node> localAddressSpaceNodes, List<Node> scannedAddressSpaceNodes, Node startNodeWithNsu) {
        final LocalAddressSpace localAddressSpace = new LocalAddressSpace();
        localAddressSpace.setupDataStoreNodesToMap(localAddressSpaceNodes, startNodeWithNsu);
        final Map<String, Node> localAddressSpaceMap = localAddressSpace.getLocalAddressSpaceMap();
        // Runs before the merge because the merge replaces the stored start node with the scanned
        // one, and the stored ancestor paths needed for the comparison would then be gone.
        removeParentChildRefIfStartNodeParentChanged(localAddressSpaceMap, startNodeWithNsu);
        mergeAndUpdateScannedNodesAndAddressSpace(localAddressSpaceMap, scannedAddressSpaceNodes, startNodeWithNsu);
        // Runs last: it compares the partial tree captured at setup with the scanned ids, and its
        // lookups must see the scanned nodes already put into the map.
        updateAddressSpaceForDeletedNodes(localAddressSpace, scannedAddressSpaceNodes, startNodeWithNsu);
        return new ArrayList<>(localAddressSpaceMap.values());
    }

    /**
     * Does nothing when the start node is not stored yet, since there are no old parents to detach
     * it from; otherwise the base class removes stale parent references, reading and writing
     * through this map.
     */
    private void removeParentChildRefIfStartNodeParentChanged(Map<String, Node> localAddressSpaceMap, Node startNodeWithNsu) {
        final Node startNodeFromLocal = localAddressSpaceMap.get(startNodeWithNsu.getNodeId());
        if (Objects.nonNull(startNodeFromLocal)) {
            final Set<List<String>> localStartNodeAncestorPaths = startNodeFromLocal.getAncestorNodeIds();
            final Set<List<String>> scannedStartNodeAncestorPaths = startNodeWithNsu.getAncestorNodeIds();
            super.removeParentChildRefIfStartNodeParentChanged(startNodeWithNsu, localStartNodeAncestorPaths, scannedStartNodeAncestorPaths,
                    nodeIdToSeach -> Optional.ofNullable(localAddressSpaceMap.get(nodeIdToSeach)),
                    nodeToUpdate -> localAddressSpaceMap.put(nodeToUpdate.getNodeId(), nodeToUpdate));
        }
    }

    private void mergeAndUpdateScannedNodesAndAddressSpace(Map<String, Node> localAddressSpaceMap,
                                                           List<Node> scannedAddressSpaceNodes, Node startNodeWithNsu) {
        // Captured before the loop replaces the stored start node; it stays empty when the start
        // node is new, and an empty set turns off absolute-path pruning entirely.
        final Set<List<String>> localStartNodePaths = new HashSet<>();
        if (Objects.nonNull(localAddressSpaceMap.get(startNodeWithNsu.getNodeId()))) {
            localStartNodePaths.addAll(localAddressSpaceMap.get(startNodeWithNsu.getNodeId()).getAbsolutePaths());
        }
        for (Node scannedNode: scannedAddressSpaceNodes) {
            String scannedNodeId = scannedNode.getNodeId();
            Node localNode = localAddressSpaceMap.get(scannedNodeId);
            if (Objects.nonNull(localNode)) {
                Set<List<String>> localNodeAbsPaths = localNode.getAbsolutePaths();
                Set<List<String>> localNodeAncestorNodeIds = localNode.getAncestorNodeIds();
                // Only when the path sets differ are stale stored paths pruned and the rest
                // unioned into the scanned node, so paths reached through parents outside the
                // partial tree survive the rescan.
                if (!localNodeAbsPaths.equals(scannedNode.getAbsolutePaths())) {
                    removeObsoleteAbsPath(localNodeAbsPaths, scannedNode.getAbsolutePaths(), localStartNodePaths, startNodeWithNsu.getAbsolutePaths());
                    Set<List<String>> mergedItems = mergeLists(localNodeAbsPaths, scannedNode.getAbsolutePaths());
                    scannedNode.setAbsolutePaths(mergedItems);
                    log.debug("Scanned node {} has additional absolute paths from local. Merged absolute paths: {}", scannedNodeId,
                            scannedNode.getAbsolutePaths());
                }
                // The start node is excluded, so its scanned ancestor paths replace the stored
                // ones outright, matching the parent references detached earlier.
                if (!localNodeAncestorNodeIds.equals(scannedNode.getAncestorNodeIds())
                        && !scannedNodeId.equals(startNodeWithNsu.getNodeId())) {
                    removeObsoleteAncestorPathUnderPartialTreeFromLocal(localNodeAncestorNodeIds, scannedNode.getAncestorNodeIds(), startNodeWithNsu.getNodeId());
                    Set<List<String>> mergedItems = mergeLists(localNodeAncestorNodeIds, scannedNode.getAncestorNodeIds());
                    scannedNode.setAncestorNodeIds(mergedItems);
                    log.debug("Scanned node {} has additional ancestor nodes from local. Merged ancestor nodes: {}", scannedNodeId,
                            scannedNode.getAncestorNodeIds());
                }
            }
            // The scanned node always replaces the stored entry, with any merged paths already set
            // on it.
            localAddressSpaceMap.put(scannedNodeId, scannedNode);
        }
    }

    /**
     * Removes stored absolute paths of one node that lie under the start node and are stale,
     * changing localNodePaths in place; nothing is removed when scannedStartNodePaths is null or
     * the stored start node had no paths.
     */
    private void removeObsoleteAbsPath(Set<List<String>> localNodePaths, Set<List<String>> scannedNodePaths,
                                       Set<List<String>> localStartNodePaths, Set<List<String>> scannedStartNodePaths) {
        final List<List<String>> pathsToRemove = new ArrayList<>();
        if (Objects.nonNull(scannedStartNodePaths) && !localStartNodePaths.isEmpty()) {
            // The start node moved: every stored path beginning with one of its old paths is
            // dropped, even if the scan reports it again, since the scanned paths are merged back
            // in afterwards.
            if (!scannedStartNodePaths.equals(localStartNodePaths)) {
                for (List<String> localStartNodePath: localStartNodePaths) {
                    for (List<String> localNodePath : localNodePaths) {
                        // A path shorter than the start node path cannot lie under it
                        if (localNodePath.size() < localStartNodePath.size()) {
                            continue;
                        }
                        List<String> localNodePathFirstItems = localNodePath.subList(0, localStartNodePath.size());
                        if (localNodePathFirstItems.equals(localStartNodePath)) {
                            pathsToRemove.add(localNodePath);
                        }
                    }
                }
            } else {
                // Start node unchanged: drop only paths under it that the scan no longer reports.
                // Example: start [Objects, A], stored {[Objects, A, B, C], [Objects, X, C]},
                // scanned {[Objects, A, D, C]}; the first stored path is removed, [Objects, X, C]
                // is kept, and the merge gives {[Objects, A, D, C], [Objects, X, C]}.
                for (List<String> startNodePath : scannedStartNodePaths) {
                    for (List<String> localNodePath : localNodePaths) {
                        if (localNodePath.size() < startNodePath.size()) {
                            continue;
                        }
                        List<String> localNodePathFirstItems = localNodePath.subList(0, startNodePath.size());
                        if (localNodePathFirstItems.equals(startNodePath) && !scannedNodePaths.contains(localNodePath)) {
                            pathsToRemove.add(localNodePath);
                        }
                    }
                }
            }
        }

        if (pathsToRemove.size() > 0) {
            localNodePaths.removeAll(pathsToRemove);
        }
    }

    /**
     * Unlike the absolute-path pruning, this matches the start node id anywhere in an ancestor
     * path, not only as a prefix, and keeps any path the scan still reports.
     */
    private void removeObsoleteAncestorPathUnderPartialTreeFromLocal(Set<List<String>> localNodePaths, Set<List<String>> scannedNodePaths,
                                                                     String startNodeIdWithUri) {
        List<List<String>> pathsToRemove = new ArrayList<>();
        for (List<String> localNodePath : localNodePaths) {
            if (localNodePath.contains(startNodeIdWithUri)
                    && !scannedNodePaths.contains(localNodePath)) {
                pathsToRemove.add(localNodePath);
            }
        }
        if (pathsToRemove.size() > 0) {
            localNodePaths.removeAll(pathsToRemove);
        }
    }

    private void updateAddressSpaceForDeletedNodes(LocalAddressSpace localAddressSpace,
                                                   List<Node> scannedAddressSpaceNodes, Node startNodeWithNsu) {
        final Map<String, Node> localAddressSpaceMap = localAddressSpace.getLocalAddressSpaceMap();
        // Deleted candidates come from the partial tree built from stored nodes only, so nodes
        // outside the scanned subtree are never considered.
        Map<String, Node> deletedNodes = findDeletedNodes(localAddressSpace.getLocalPartialAddressSpaceMap(), scannedAddressSpaceNodes);
        for (Map.Entry<String, Node> deletedNode : deletedNodes.entrySet()) {
            // Each deleted id came from the stored map and was not in the scanned list, so this is
            // still the stored node with its stored paths.
            Node deletedNodeFromLocal = localAddressSpaceMap.get(deletedNode.getKey());
            super.updateAddressSpaceForDeletedNode(startNodeWithNsu, deletedNodeFromLocal,
                    nodeIdToFind -> Optional.ofNullable(localAddressSpaceMap.get(nodeIdToFind)),
                    nodeToUpdate -> localAddressSpaceMap.put(nodeToUpdate.getNodeId(), nodeToUpdate),
                    nodeToDelete -> localAddressSpaceMap.remove(nodeToDelete));
        }
    }

    /**
     * Works on a copy, leaving the partial-tree map untouched; whatever remains after removing
     * every scanned id is a partial-tree node the scan did not find.
     */
    private Map<String, Node> findDeletedNodes(Map<String, Node> localPartialAddressSpaceMap, List<Node> scannedAddressSpaceNodes) {
        final Map<String, Node> removedNodesMap = new ConcurrentHashMap<>();
        removedNodesMap.putAll(localPartialAddressSpaceMap);

        for (Node scannedNode : scannedAddressSpaceNodes) {
            removedNodesMap.remove(scannedNode.getNodeId());
        }
        return removedNodesMap;
    }

    /**
     * Returns a new set holding the union; equal paths collapse because List equality compares
     * elements. Example: stored {[a, b]}, scanned {[a, b], [c]} gives {[a, b], [c]}.
     */
    private Set<List<String>> mergeLists(Set<List<String>> localNodePaths, Set<List<String>> scannedNodePaths) {
        Set<List<String>> mergedItems = new HashSet<>(scannedNodePaths);
        mergedItems.addAll(localNodePaths);

        return mergedItems;
    }

    /**
     * Lombok generates the getters used by syncAddressSpace and updateAddressSpaceForDeletedNodes.
     */
    @Data
    private class LocalAddressSpace {

        /**
         * Every stored node by node id; the sync steps later put scanned nodes in and delete nodes
         * from this same map.
         */
        private Map<String, Node> localAddressSpaceMap = new ConcurrentHashMap<>();

        /**
         * The subset of stored nodes the scan from the start node is expected to cover; used only
         * to find deletions.
         */
        private Map<String, Node> localPartialAddressSpaceMap = new ConcurrentHashMap<>();

        /**
         * ConcurrentHashMap rejects null keys, so a stored node without a node id throws here; a
         * repeated id keeps the last node.
         */
        public void setupDataStoreNodesToMap(List<Node> localAddressSpaceNodes, Node startNodeWithNsu) {
            for (Node localNode : localAddressSpaceNodes) {
                localAddressSpaceMap.put(localNode.getNodeId(), localNode);
                if (localNode.getNodeId().equals(startNodeWithNsu.getNodeId())) {
                    localPartialAddressSpaceMap.put(localNode.getNodeId(), localNode);
                } else {
                    Set<List<String>> localNodeAncestorNodeIds = localNode.getAncestorNodeIds();
                    for (List<String> ancestorList : localNodeAncestorNodeIds) {
                        // A node whose several ancestor paths pass through the start node is put
                        // more than once under the same id, leaving one entry.
                        if (ancestorList.contains(startNodeWithNsu.getNodeId())) {
                            localPartialAddressSpaceMap.put(localNode.getNodeId(), localNode);
                        }
                    }
                }
            }
        }

    }

}
