/*
 * Mirrors a scanned sub-tree of an OPC UA server's address space into the platform inventory, with
 * one managed object per node carrying the server id. syncAndStoreAddressSpace loads the existing
 * objects under the start node into a shared map and first reconciles the start node's parent
 * references. It then submits worker tasks that drain the shared queue, create or update one
 * object per node, and record each synced node id. The calling thread watches the queue for
 * timeout or early worker exit, waits for all workers, and hands every existing object that was
 * not synced to the inherited Synchronizer deletion logic. The public single-node methods look a
 * node up first and then create, update or delete it.
 */
package com.selvavel.opcua.client.gateway.addressspace.service;

import c8y.ua.Node;

import com.selvavel.model.ID;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.addressspace.exception.AddressSpaceInventorySyncException;
import com.selvavel.opcua.client.gateway.addressspace.service.synchronizer.Synchronizer;
import com.selvavel.opcua.client.gateway.platform.repository.IdentityRepository;
import com.selvavel.opcua.common.IdentityUtils;
import com.selvavel.opcua.common.repository.AddressSpaceRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.opcua.common.repository.filter.AddressSpaceUnorderedSubTreeInvFilter;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.QueryParam;
import com.selvavel.sdk.client.inventory.PagedManagedObjectCollectionRepresentation;
import com.galbevo.ua.stack.common.NamespaceTable;

import java.io.UnsupportedEncodingException;
import java.time.Clock;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class AddressSpaceInventoryService extends Synchronizer {

    private static final Logger log = LoggerFactory.getLogger(AddressSpaceInventoryService.class);

    private final InventoryRepository inventoryRepository;
    private final IdentityRepository identityRepository;
    private final AddressSpaceRepository addressSpaceRepository;
    private final ThreadPoolTaskExecutor executor;

    /**
     * Sets how many worker tasks one sync submits; a value below 1 is raised to 1 at sync time.
     */
    @Value("${gateway.executor.threadpool.coreSize:5}")
    private int threads;

    /**
     * Used for every elapsed-time and timeout check; setClock replaces it.
     */
    private Clock clock = Clock.systemDefaultZone();

    @Autowired
    public AddressSpaceInventoryService(InventoryRepository inventoryRepository, IdentityRepository identityRepository,
                                        AddressSpaceRepository addressSpaceRepository, ThreadPoolTaskExecutor executor) {
        this.inventoryRepository = inventoryRepository;
        this.identityRepository = identityRepository;
        this.addressSpaceRepository = addressSpaceRepository;
        this.executor = executor;
    }

    /**
     * Deletion of stale objects runs only after the queue is empty and every worker has finished
     * without error. A timeout, a worker ending while nodes remain, or a failed worker throws
     * AddressSpaceInventorySyncException before anything is deleted.
     */
    public void syncAndStoreAddressSpace(final Queue<Node> queue, final Node startNode, final NamespaceTable namespaceTable, final GId serverId, final int operationTimeoutInMinutes) throws AddressSpaceInventorySyncException, InterruptedException {
        Map<String, ManagedObjectRepresentation> existingASSubtreeMosMap = findExistingAddressSpaceObjects(serverId, namespaceTable, startNode);
        Map<String, GId> syncedAddressSpaceMosMap = new ConcurrentHashMap<>();
        // This is the number of ancestor paths in the start node's set (1 when the set is null).
        // Each queued node is compared with it to decide whether an individual lookup is needed.
        final int startNodeAncestorSize;
        if (startNode.getAncestorNodeIds() != null) {
            startNodeAncestorSize = startNode.getAncestorNodeIds().size();
        } else {
            startNodeAncestorSize = 1;
        }
        long start = clock.millis();
        // The start node's existing object may be null here; the method below returns early in
        // that case. The call finishes before any worker starts.
        removeParentChildRefIfStartNodeParentChanged(existingASSubtreeMosMap.get(startNode.getNodeId()), namespaceTable, serverId, startNode);

        if (threads < 1) {
            threads = 1;
        }

        Collection<Future<?>> syncJobs = new HashSet<>();
        for (int i = 0; i < threads; i++) {
            // Several workers poll the same queue at once, so the queue must allow concurrent
            // polling. poll can return null when another worker took the last element, which the
            // null check covers.
            Future<?> future = executor.submit(() -> {
                while (!queue.isEmpty()) {
                    Node node = queue.poll();
                    if (node != null) {
                        if (!existingASSubtreeMosMap.containsKey(node.getNodeId())) {
                            // Get descendant node mo info when an inconsistency between data store file and platform is found
                            // and when node is not level 1 child of the start node
                            if (node.getAncestorNodeIds().size() > startNodeAncestorSize) {
                                // A node missing from the sub-tree query is looked up on its own,
                                // so that an existing object is updated instead of duplicated. Any
                                // object found is added to the shared concurrent map, which makes
                                // it a deletion candidate later unless the node is synced.
                                Optional<ManagedObjectRepresentation> nodeMoMaybe = addressSpaceRepository.findNodeMo(namespaceTable, serverId.getValue(), node.getNodeId());
                                if (nodeMoMaybe.isPresent()) {
                                    existingASSubtreeMosMap.put(node.getNodeId(), nodeMoMaybe.get());
                                }
                            }
                        }
                        // A failure is rethrown, which ends this worker's loop and leaves its
                        // future done with an exception.
                        trySyncNode(node, serverId, existingASSubtreeMosMap, syncedAddressSpaceMosMap);
                    }
                }
            });
            syncJobs.add(future);
        }

        log.info("Thread scheduling time: " + (clock.millis() - start));
        start = clock.millis();

        // Minutes are converted to milliseconds, so 10 becomes 600000.
        long timeoutInMils = operationTimeoutInMinutes * 60 * 1000;
        // This loop only watches the queue. With a 2-second sleep between checks, a timeout or a
        // dead worker is noticed up to about 2 seconds late.
        while (!queue.isEmpty()) {
            log.info("Nodes left: " + queue.size());
            if (clock.millis() - start > timeoutInMils) {
                cancelSyncJobs(syncJobs);
                throw new AddressSpaceInventorySyncException(String.format("Timed out during scan address space after %s minutes", operationTimeoutInMinutes));
            }

            //if queue is still not empty but a job has already finished, something mustve gone wrong
            if (syncJobs.stream().anyMatch(future -> future.isCancelled() || future.isDone()) && !queue.isEmpty()) {
                cancelSyncJobs(syncJobs);
                throw new AddressSpaceInventorySyncException("One or more jobs to synchronizing address space to Platform have failed, check agent logs for more information");
            }

            Thread.sleep(2000);
        }

        log.info("Synchronization time: " + (clock.millis() - start));
        // This must finish before the deletion pass, or nodes still being written would be missing
        // from the synced map. A failed job stops the sync before any deletion.
        waitForExecution(syncJobs);
        // waitForExecution only logs failures; this second get turns any failed or cancelled job
        // into a sync exception before deletion begins.
        for (Future<?> job : syncJobs) {
            try {
                job.get();
            } catch (ExecutionException | CancellationException e) {
                throw new AddressSpaceInventorySyncException("One or more jobs to synchronizing address space to Platform have failed, check agent logs for more information");
            }
        }
        start = clock.millis();
        // What remains are objects that existed under the start node but were not seen in this
        // scan. For example, existing {A,B,C} minus synced {A,C,D} leaves B.
        existingASSubtreeMosMap.keySet().removeAll(syncedAddressSpaceMosMap.keySet());
        for (String key : existingASSubtreeMosMap.keySet()) {
            ManagedObjectRepresentation toRemoveMo = existingASSubtreeMosMap.get(key);
            // Deletions run one after another on the calling thread.
            deleteIfSafe(startNode, namespaceTable, serverId, toRemoveMo);
        }

        log.info("Deletion time: " + (clock.millis() - start));
    }

    /**
     * Blocks until each job ends. Exceptions are only logged here; failures are raised in the loop
     * that follows.
     */
    private void waitForExecution(Collection<Future<?>> syncJobs) {
        for (Future<?> job : syncJobs) {
            try {
                job.get();
            } catch (Exception e) {
                log.warn("Error while synchronizing nodes: " + e.getMessage());
            }
        }
    }

    /**
     * Passes three callbacks to the inherited deletion logic: a lookup that returns the node
     * fragment of a found object, an update that writes a node fragment, and a delete of the stale
     * object. Synchronizer decides which of them run.
     */
    private void deleteIfSafe(Node startNode, NamespaceTable namespaceTable, GId serverId, ManagedObjectRepresentation toRemoveMo) {
        Node toRemoveNode = (Node) toRemoveMo.get("c8y_ua_Node");
        super.updateAddressSpaceForDeletedNode(startNode, toRemoveNode,
                (nodeIdToFind) -> {
                    Optional<ManagedObjectRepresentation> nodeMoMaybe = addressSpaceRepository.findNodeMo(namespaceTable, serverId.getValue(), nodeIdToFind);
                    if (nodeMoMaybe.isPresent()) {
                        Node node = (Node) nodeMoMaybe.get().get("c8y_ua_Node");
                        return Optional.of(node);
                    }
                    return Optional.empty();
                }, (nodeToUpdate) -> {
                    ManagedObjectRepresentation update = new ManagedObjectRepresentation();
                    update.setId(toRemoveMo.getId());
                    update.set(nodeToUpdate, "c8y_ua_Node");
                    inventoryRepository.update(update);
                },
                (nodeIdToDelete) -> {
                    GId toRemoveId = toRemoveMo.getId();
                    log.info("Deleting node that no longer exists in server: " + toRemoveNode.getNodeId() + " GId: " + toRemoveId.getValue());
                    inventoryRepository.delete(toRemoveId, true);
                });
    }

    /**
     * To avoid data store and platform inconsistent, start node mo and all its associated children nodes must be verified
     * whether or not the start node parent has changed. So, decision could be made whether the start node need to be
     * deleted or transfer to the newly start node parent.
     * This check must be done in synchronous manner before running any sync jobs against start node and its children.
     */
    private void removeParentChildRefIfStartNodeParentChanged(ManagedObjectRepresentation existingStartNodeMo, NamespaceTable namespaceTable, GId serverId, Node startNode) {
        // With no existing start node object there are no stored ancestor paths to compare, so
        // nothing is reconciled.
        if (Objects.isNull(existingStartNodeMo)) {
            //Whether or not the start node parent has been changed, let's assume the start node does not exist in platform before.
            return;
        }
        Node existingStartNode = (Node) existingStartNodeMo.get("c8y_ua_Node");
        Set<List<String>> scannedStartNodeAncestorPaths = startNode.getAncestorNodeIds();
        Set<List<String>> existingStartNodeAncestorPaths = existingStartNode.getAncestorNodeIds();
        // Records each object found by the lookup callback under its node id. The update callback
        // reads this map to get the object id, so it only works for nodes the lookup already
        // returned.
        Map<String, ManagedObjectRepresentation> checkedParents = new HashMap<>();
        super.removeParentChildRefIfStartNodeParentChanged(startNode, existingStartNodeAncestorPaths, scannedStartNodeAncestorPaths, (nodeIdToSearch) -> {
            Optional<ManagedObjectRepresentation> nodeMo = addressSpaceRepository.findNodeMo(namespaceTable, serverId.getValue(), nodeIdToSearch);
            if (nodeMo.isPresent()) {
                Node node = (Node) nodeMo.get().get("c8y_ua_Node");
                checkedParents.put(node.getNodeId(), nodeMo.get());
                return Optional.of(node);
            }
            return Optional.empty();
        }, (nodeToUpdate) -> {
            ManagedObjectRepresentation update = new ManagedObjectRepresentation();
            update.setId(checkedParents.get(nodeToUpdate.getNodeId()).getId());
            update.set(nodeToUpdate, "c8y_ua_Node");
            inventoryRepository.update(update);
        });
    }

    /**
     * cancel(true) interrupts workers that are still running; jobs that are already finished are
     * skipped.
     */
    private void cancelSyncJobs(Collection<Future<?>> syncJobs) {
        syncJobs.stream()
                .filter(job -> !job.isDone() && !job.isCancelled())
                .forEach(job -> job.cancel(true));
    }

    /**
     * Runs one filtered sub-tree query paged by 1000 and keys the results by node id, skipping
     * objects without a node fragment. If the filter cannot be encoded, the map is empty. Nodes
     * are then found only by the per-node lookup, and the deletion pass has nothing to remove.
     */
    private Map<String, ManagedObjectRepresentation> findExistingAddressSpaceObjects(GId serverMoId, NamespaceTable namespaceTable, Node startNode) {
        log.info("Searching for existing address space managed objects from start node: {}", startNode.getNodeId());
        Map<String, ManagedObjectRepresentation> map = new ConcurrentHashMap<>();
        try {
            AddressSpaceUnorderedSubTreeInvFilter filter = new AddressSpaceUnorderedSubTreeInvFilter(serverMoId.getValue(), namespaceTable, startNode);
            PagedManagedObjectCollectionRepresentation collection = inventoryRepository.getManagedObjects().get(1000, new QueryParam[]{filter});
            for (ManagedObjectRepresentation mo : collection.allPages()) {
                Node node = (Node) mo.get("c8y_ua_Node");
                if (node != null) {
                    map.put(node.getNodeId(), mo);
                }
            }
        } catch (UnsupportedEncodingException e) {
            log.error("Cannot encode inventory filter to get subtree of address space", e);
        }

        log.info("Existing address space objects size: " + map.size());
        return map;
    }

    /**
     * Logs the failure and rethrows it, so the worker's future completes exceptionally and the
     * sync fails.
     */
    private void trySyncNode(Node node, GId serverMoId, Map<String, ManagedObjectRepresentation> existingASSubtreeMosMap, Map<String, GId> syncedAddressSpaceMosMap) {
        try {
            syncNode(node, serverMoId, existingASSubtreeMosMap, syncedAddressSpaceMosMap);
        } catch (Exception e) {
            log.error("Error synchronizing address space to Platform", e);
            throw e;
        }
    }

    /**
     * Both branches record the node id in the synced map; that record is what keeps the object out
     * of the deletion pass.
     */
    private void syncNode(Node node, GId serverMoId, Map<String, ManagedObjectRepresentation> existingASSubtreeMosMap, Map<String, GId> syncedAddressSpaceMosMap) {
        if (existingASSubtreeMosMap.containsKey(node.getNodeId())) {
            GId nodeMoId = existingASSubtreeMosMap.get(node.getNodeId()).getId();
            updateNodeMo(nodeMoId, node, serverMoId);
            syncedAddressSpaceMosMap.put(node.getNodeId(), nodeMoId);
        } else {
            ManagedObjectRepresentation nodeMo = createNodeMo(node, serverMoId);
            syncedAddressSpaceMosMap.put(node.getNodeId(), nodeMo.getId());
        }
    }

    /**
     * Create or update an address space node.
     */
    public ManagedObjectRepresentation createOrUpdateNode(Node node, NamespaceTable namespaceTable, GId serverId) {
        Optional<ManagedObjectRepresentation> nodeMo = addressSpaceRepository.findNodeMo(namespaceTable, serverId.getValue(), node.getNodeId());
        if (nodeMo.isPresent()) {
            return updateNodeMo(nodeMo.get().getId(), node, serverId);
        } else {
            return createNodeMo(node, serverId);
        }
    }

    /**
     * Update an address space node if it exists.
     */
    public void updateNode(Node node, NamespaceTable namespaceTable, GId serverId) {
        Optional<ManagedObjectRepresentation> nodeMo = addressSpaceRepository.findNodeMo(namespaceTable, serverId.getValue(), node.getNodeId());
        if (nodeMo.isPresent()) {
            updateNodeMo(nodeMo.get().getId(), node, serverId);
        }
    }

    /**
     * Delete an address space node if it exists
     */
    public void deleteNode(String nodeId, NamespaceTable namespaceTable, GId serverId) {
        // Unlike the deletion pass, this deletes through the one-argument repository call.
        Optional<ManagedObjectRepresentation> nodeMo = addressSpaceRepository.findNodeMo(namespaceTable, serverId.getValue(), nodeId);
        if (nodeMo.isPresent()) {
            deleteNodeMo(nodeMo.get().getId());
        }
    }

    /**
     * The update carries only the id, the node fragment and the root-level fragments.
     */
    private ManagedObjectRepresentation updateNodeMo(GId nodeMoId, Node node, GId serverMoId) {
        ManagedObjectRepresentation update = new ManagedObjectRepresentation();
        update.setId(nodeMoId);
        update.set(node, "c8y_ua_Node");
        populateRootLevelFragments(node, serverMoId, update);
        return inventoryRepository.update(update, 2);
    }

    private ManagedObjectRepresentation createNodeMo(Node node, GId serverMoId) {
        ManagedObjectRepresentation nodeMo = new ManagedObjectRepresentation();
        nodeMo.setName(node.getDisplayName());
        nodeMo.setType("c8y_OpcuaNode");
        nodeMo.set(node, "c8y_ua_Node");
        populateRootLevelFragments(node, serverMoId, nodeMo);

        // The external id combines the server id and the node id. It is registered after creation
        // so that it can point at the new object's id.
        ID identity = IdentityUtils.buildAddressSpaceNodeExternalId(serverMoId.getValue(), node.getNodeId());
        nodeMo = inventoryRepository.create(nodeMo, 2);
        identityRepository.create(identity, nodeMo.getId(), 2);
        return nodeMo;
    }

    private void deleteNodeMo(GId nodeMoId) {
        inventoryRepository.delete(nodeMoId);
    }

    /**
     * Path lists are flattened to text: each path is joined with "/" and the paths with ";". For
     * example, [[Objects,Pump],[Objects,Line1,Pump]] becomes "Objects/Pump;Objects/Line1/Pump".
     */
    private void populateRootLevelFragments(Node node, GId serverMoId, ManagedObjectRepresentation update) {
        update.set(serverMoId, "c8y_OpcuaServerId");
        List<String> absolutePaths = node.getAbsolutePaths().stream().map(absPath -> String.join("/", absPath)).collect(Collectors.toList());
        update.set(String.join(";", absolutePaths), "c8y_ua_AbsolutePaths");
        List<String> ancestorNodeIds = node.getAncestorNodeIds().stream().map(ancestorNodeId -> String.join("/", ancestorNodeId)).collect(Collectors.toList());
        update.set(String.join(";", ancestorNodeIds), "c8y_ua_AncestorNodeIds");
        update.set(node.getDisplayName(), "c8y_ua_DisplayName");
        update.set(node.getBrowseName(), "c8y_ua_BrowseName");
        update.set(node.getNodeId(), "c8y_ua_NodeId");
    }

    /**
     * Replaces the clock used for timing and timeout checks.
     */
    public void setClock(Clock clock) {
        this.clock = clock;
    }

}
