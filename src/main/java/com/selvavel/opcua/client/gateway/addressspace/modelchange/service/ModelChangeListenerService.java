/*
 * Reacts to model change events from an OPC UA server by re-reading the affected nodes from the
 * server and bringing the local address space data store and the inventory in line with them.
 * handleModelChangeEvent finds the live client for the event's server, reads the event type from
 * the first variant and hands off to the general or semantic handler, which read change structures
 * from the second variant. Depending on the change verb, a node is re-synced with its subtree,
 * synced alone, updated or deleted. Data store writes for one server are serialized through a
 * per-server lock object kept in a shared map, while inventory writes happen outside that lock.
 */
package com.selvavel.opcua.client.gateway.addressspace.modelchange.service;

import c8y.ua.Node;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.Nodes;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.AddressSpaceCleaner;
import com.selvavel.opcua.client.gateway.AddressSpaceScanner;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.addressspace.exception.AddressSpaceInventorySyncException;
import com.selvavel.opcua.client.gateway.addressspace.modelchange.model.ModelChangeEvent;
import com.selvavel.opcua.client.gateway.addressspace.service.AddressSpaceDataStoreService;
import com.selvavel.opcua.client.gateway.addressspace.service.AddressSpaceInventoryService;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.connection.model.AddressSpaceUpdatedEvent;
import com.selvavel.opcua.common.repository.AddressSpaceRepository;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.Variant;
import com.galbevo.ua.stack.core.Identifiers;
import com.galbevo.ua.stack.core.ModelChangeStructureDataType;
import com.galbevo.ua.stack.core.ModelChangeStructureVerbMask;
import com.galbevo.ua.stack.core.SemanticChangeStructureDataType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ModelChangeListenerService {

    private static final Logger log = LoggerFactory.getLogger(ModelChangeListenerService.class);

    /**
     * Passed as the timeout argument of syncAndStoreAddressSpace when a whole subtree is synced
     * after a reference change.
     */
    public static final int INVENTORY_SYNC_TIMEOUT_IN_MINUTES = 60;

    /**
     * Holds one lock object per server id. Entries are created lazily by acquireLockForServer and
     * are never removed, so every event for the same server locks on the same object.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    @Autowired
    private ConnectionManager connectionManager;

    @Autowired
    private AddressSpaceScanner addressSpaceScanner;

    @Autowired
    private AddressSpaceDataStoreService addressSpaceDataStoreService;

    @Autowired
    private AddressSpaceInventoryService addressSpaceInventoryService;

    @Autowired
    private AddressSpaceRepository addressSpaceRepository;

    @Autowired
    private AddressSpaceCleaner addressSpaceCleaner;

    /**
     * Used to publish address space updated events.
     */
    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @EventListener(ModelChangeEvent.class)
    public void handleModelChangeEvent(ModelChangeEvent event) {
        // The event's server id is turned into a GId to find the open connection; without one the
        // event is dropped after an error log.
        Optional<OpcuaClient> client = connectionManager.getConnection(new ServerIdentifier(GId.asGId(event.getServerId())));
        if (!client.isPresent()) {
            log.error("Handing model change event failed. Client for server {} does not exist", event.getServerId());
            return;
        }
        Variant[] variants = event.getVariants();
        // The first variant holds the event type. If asClass yields the BaseEventType fallback,
        // neither branch below matches and the event is ignored.
        NodeId eventType = (NodeId) variants[0].asClass(NodeId.class, Identifiers.BaseEventType);
        // Exceptions thrown by either handler are logged here and not rethrown, so a structure
        // that fails stops processing of the rest of that event.
        try {
            log.debug("Model change event is received. {}", event);
            if (Identifiers.GeneralModelChangeEventType.equals(eventType)) {
                handleGeneralModelChangeEvent(client.get(), event);
            } else if (Identifiers.SemanticChangeEventType.equals(eventType)) {
                handleSemanticModelChangeEvent(client.get(), event);
            }
        } catch (Exception e) {
            log.error("Handing model change event failed", e);
        }
    }

    private void handleGeneralModelChangeEvent(OpcuaClient client, ModelChangeEvent event) throws OpcuaClientException {
        Variant[] variants = event.getVariants();
        // The second variant holds the change structures. With the empty-array fallback the loop
        // does nothing, but the scan below is still recorded.
        ModelChangeStructureDataType[] structures = (ModelChangeStructureDataType[]) variants[1]
                .asClass(ModelChangeStructureDataType[].class, new ModelChangeStructureDataType[0]);
        // Recorded once per event, before any structure is processed.
        addressSpaceCleaner.recordAddressSpaceScan(event.getServerId());
        for (ModelChangeStructureDataType structure : structures) {
            NodeId affected = structure.getAffected();
            // The verb is a bit mask decoded into a set of flags. Because the chain below takes
            // only the first match, a verb that carries both NodeAdded and ReferenceAdded is
            // handled as a reference change only.
            EnumSet<ModelChangeStructureVerbMask> verbMasks = ModelChangeStructureVerbMask.getSet(structure.getVerb().intValue());
            // reference changes take precedence over node changes
            if (verbMasks.contains(ModelChangeStructureVerbMask.ReferenceAdded) ||
                    verbMasks.contains(ModelChangeStructureVerbMask.ReferenceDeleted)) {
                log.info("Reference {} detected. Affected node {} for server {}",
                        verbMasks.contains(ModelChangeStructureVerbMask.ReferenceAdded) ? "addition" : "deletion",
                        affected, event.getServerId());
                // A reference change can move a node within the hierarchy, so its ancestors and
                // its whole subtree are re-synced.
                syncWithStartNode(client, affected, event.getServerId());
                eventPublisher.publishEvent(new AddressSpaceUpdatedEvent(ServerIdentifier.of(event.getServerId())));
            } else if (verbMasks.contains(ModelChangeStructureVerbMask.NodeAdded)) {
                log.info("Node addition detected. Affected node {} for server {}", affected, event.getServerId());
                syncForNode(client, affected, event.getServerId());
                eventPublisher.publishEvent(new AddressSpaceUpdatedEvent(ServerIdentifier.of(event.getServerId())));
            } else if (verbMasks.contains(ModelChangeStructureVerbMask.NodeDeleted)) {
                log.info("Node deletion detected. Affected node {} for server {}", affected, event.getServerId());
                // if the node still exists on the server, sync it instead of deleting it
                if (client.doesNodeExist(affected.toString())) {
                    syncForNode(client, affected, event.getServerId());
                } else {
                    deleteNode(client, affected, event.getServerId());
                }
                eventPublisher.publishEvent(new AddressSpaceUpdatedEvent(ServerIdentifier.of(event.getServerId())));
            } else if (verbMasks.contains(ModelChangeStructureVerbMask.DataTypeChanged)) {
                log.info("Data type change detected. Affected node {} for server {}", affected, event.getServerId());
                // Data type changes update the node in place and, unlike the branches above,
                // publish no AddressSpaceUpdatedEvent.
                updateNode(client, affected, event.getServerId());
            }
        }
    }

    private void handleSemanticModelChangeEvent(OpcuaClient client, ModelChangeEvent event) throws OpcuaClientException {
        Variant[] variants = event.getVariants();
        SemanticChangeStructureDataType[] structures = (SemanticChangeStructureDataType[]) variants[1]
                .asClass(SemanticChangeStructureDataType[].class, new SemanticChangeStructureDataType[0]);
        for (SemanticChangeStructureDataType structure : structures) {
            NodeId affected = structure.getAffected();
            log.info("Semantic change detected. Affected node {} for server {}", affected, event.getServerId());
            // Semantic changes are handled like data type changes: an in-place update with no
            // update event published.
            updateNode(client, affected, event.getServerId());
        }
    }

    void syncWithStartNode(OpcuaClient client, NodeId startNodeId, String serverId) throws OpcuaClientException {
        Node startNode = Node.builder().nodeId(startNodeId.toString()).build();
        // The code treats element 0 of the result as the fully read start node and the remaining
        // elements as its ancestors. An empty result means the node could not be resolved, and
        // nothing is written.
        List<Node> startNodeAndAncestors = addressSpaceScanner.scanReverse(client, serverId, startNode);
        if (CollectionUtils.isEmpty(startNodeAndAncestors)) {
            return;
        }
        // The bare node built from the id is replaced by the scanned one, so the subtree scan and
        // the sync below work with the server's data. For a result [N, P, R], P and R are created
        // or updated first, then the subtree under N is synced.
        startNode = startNodeAndAncestors.get(0);

        // create or update the ancestors of the start node in the inventory
        List<Node> ancestors = startNodeAndAncestors.subList(1, startNodeAndAncestors.size());
        for (Node node : ancestors) {
            addressSpaceInventoryService.createOrUpdateNode(node, client.getNamespaceTable(), GId.asGId(serverId));
        }

        // scan the subtree below the start node and sync it to the inventory
        Queue<Node> queue = new ConcurrentLinkedQueue<>(addressSpaceScanner.scan(client, serverId, startNode, false));
        try {
            // Sync failures are only logged; an interrupt is logged and the interrupt flag is
            // restored. The caller still publishes the update event afterwards.
            addressSpaceInventoryService.syncAndStoreAddressSpace(queue, startNode, client.getNamespaceTable(), GId.asGId(serverId), INVENTORY_SYNC_TIMEOUT_IN_MINUTES);
        } catch (AddressSpaceInventorySyncException | InterruptedException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.error("Could not synchronize address space inventory objects for server {}", serverId, e);
        }
    }

    private void syncForNode(OpcuaClient client, NodeId affectedNodeId, String serverId) throws OpcuaClientException {
        // Unlike syncWithStartNode, this scans no subtree: only the node and its ancestors are
        // written.
        Node affectedNode = Node.builder().nodeId(affectedNodeId.toString()).build();
        List<Node> startNodeAndAncestors = addressSpaceScanner.scanReverse(client, serverId, affectedNode);
        if (CollectionUtils.isEmpty(startNodeAndAncestors)) {
            return;
        }

        // only the affected node itself is stored in the address space data store
        synchronized (acquireLockForServer(serverId)) {
            // Only element 0, the affected node itself, goes into the data store, and only while
            // holding the server's lock.
            addressSpaceDataStoreService.storeAddressSpace(Arrays.asList(startNodeAndAncestors.get(0)), serverId);
        }
        // Every element is created or updated in the inventory, including the affected node, so a
        // new node's ancestors exist there as well.
        for (Node node : startNodeAndAncestors) {
            addressSpaceInventoryService.createOrUpdateNode(node, client.getNamespaceTable(), GId.asGId(serverId));
        }
    }

    private void updateNode(OpcuaClient client, NodeId affectedNodeId, String serverId) throws OpcuaClientException {
        Node affectedNode = Node.builder().nodeId(affectedNodeId.toString()).build();
        // The reverse scan here goes through the client directly, not through addressSpaceScanner
        // as in the two sync methods.
        List<Node> startNodeAndAncestors = client.scanReverse(affectedNode);
        if (CollectionUtils.isEmpty(startNodeAndAncestors)) {
            return;
        }
        affectedNode = startNodeAndAncestors.get(0);
        // The node id is rewritten to use the namespace URI before the node is updated in the
        // store and in the inventory.
        Nodes.useNsUriForNode(affectedNode, client.getNamespaceTable());
        synchronized (acquireLockForServer(serverId)) {
            addressSpaceDataStoreService.updateNodeInAddressSpace(affectedNode, serverId);
        }

        addressSpaceInventoryService.updateNode(affectedNode, client.getNamespaceTable(), GId.asGId(serverId));
    }

    private void deleteNode(OpcuaClient client, NodeId affectedNodeId, String serverId) {
        // The id is converted to its namespace URI form once, and that same string is used as the
        // key for both the data store and the inventory deletion.
        String nodeIdWithNsUri = NodeIds.toNodeIdWithNsUri(client.getNamespaceTable(), affectedNodeId.toString());
        synchronized (acquireLockForServer(serverId)) {
            addressSpaceDataStoreService.deleteNodeFromAddressSpace(nodeIdWithNsUri, serverId);
        }

        addressSpaceInventoryService.deleteNode(nodeIdWithNsUri, null, GId.asGId(serverId));
    }

    private Object acquireLockForServer(String serverId) {
        // Synchronizing on the map makes the check and the put one step, so two threads asking for
        // the same new server id get the same lock object.
        synchronized (locks) {
            if (locks.containsKey(serverId)) {
                return locks.get(serverId);
            }

            Object lock = new Object();
            locks.put(serverId, lock);
            return lock;
        }
    }
}
