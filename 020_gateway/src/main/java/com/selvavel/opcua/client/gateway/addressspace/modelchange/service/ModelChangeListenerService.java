/*
 * Keeps the gateway's stored copy of an OPC UA server's address space in step with model change
 * events that the server reports. Each event is routed by the type in its first variant to a
 * general or a semantic handler, which walk the change structures in its second variant. Each
 * change leads to a resync, a per-node refresh or a delete against both the address space data
 * store and the inventory service, resolving nodes through reverse scans with the server's
 * connected client. Writes to the data store are serialized per server through lock objects kept
 * in a shared map, and most handled changes end by publishing an AddressSpaceUpdatedEvent.
 */
package com.selvavel.opcua.client.gateway.addressspace.modelchange.service;

import c8y.ua.Node;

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
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import static com.selvavel.model.idtype.GId.asGId;
import static com.galbevo.ua.stack.core.Identifiers.BaseEventType;
import static com.galbevo.ua.stack.core.ModelChangeStructureVerbMask.DataTypeChanged;
import static com.galbevo.ua.stack.core.ModelChangeStructureVerbMask.NodeAdded;
import static com.galbevo.ua.stack.core.ModelChangeStructureVerbMask.NodeDeleted;
import static com.galbevo.ua.stack.core.ModelChangeStructureVerbMask.ReferenceAdded;
import static com.galbevo.ua.stack.core.ModelChangeStructureVerbMask.ReferenceDeleted;

@Service
public class ModelChangeListenerService {

    private static final Logger log = LoggerFactory.getLogger(ModelChangeListenerService.class);
    /**
     * Passed as the timeout, in minutes, to syncAndStoreAddressSpace when a subtree is
     * resynchronized.
     */
    public static final int INVENTORY_SYNC_TIMEOUT_IN_MINUTES = 60;

    /**
     * One lock object per server id, filled lazily by acquireLockForServer, so data store writes
     * for one server are serialized while different servers proceed in parallel.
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

    @Autowired
    private ApplicationEventPublisher eventPublisher;


    public void handleModelChangeEvent(ModelChangeEvent event) {
        // Without a live connection nothing can be scanned, so the event is dropped after logging.
        Optional<OpcuaClient> client = connectionManager.getConnection(new ServerIdentifier(asGId(event.getServerId())));
        if (!client.isPresent()) {
            log.error("Handing model change event failed. Client for server {} does not exist", event.getServerId());
            return;
        }

        Variant[] variants = event.getVariants();
        // A first variant that is not a NodeId falls back to BaseEventType, which matches neither
        // branch, so the event is ignored.
        NodeId eventType = variants[0].asClass(NodeId.class, BaseEventType);
        try {
            log.debug("Model change event is received. {}", event);
            if (Identifiers.GeneralModelChangeEventType.equals(eventType)) {
                handleGeneralModelChangeEvent(client.get(), event);
            } else if (Identifiers.SemanticChangeEventType.equals(eventType)) {
                handleSemanticModelChangeEvent(client.get(), event);
            }
        } catch(Exception e) {
            log.error("Handing model change event failed", e);
        }
    }

    private void handleGeneralModelChangeEvent(OpcuaClient client, final ModelChangeEvent event) throws OpcuaClientException {
        Variant[] variants = event.getVariants();
        // A missing or unconvertible second variant yields an empty array, so the loop does
        // nothing.
        ModelChangeStructureDataType[] modelChanges = variants[1].asClass(ModelChangeStructureDataType[].class, new ModelChangeStructureDataType[0]);
        // Recorded once per event, before any of its changes are applied.
        addressSpaceCleaner.recordAddressSpaceScan(event.getServerId());
        for(ModelChangeStructureDataType modelChange : modelChanges) {
            NodeId affectedNodeId = modelChange.getAffected();
            EnumSet<ModelChangeStructureVerbMask> modelChangeVerbs = ModelChangeStructureVerbMask.getSet(modelChange.getVerb().intValue());
            // Branch order sets precedence: a mask with both NodeAdded and ReferenceAdded takes
            // this branch and resyncs the whole subtree, not just the node.
            if (modelChangeVerbs.contains(ReferenceAdded) || modelChangeVerbs.contains(ReferenceDeleted)) {
                log.info("Reference {} detected. Affected node {} for server {}",
                        (modelChangeVerbs.contains(ReferenceAdded) ? "addition" : "deletion"),
                        affectedNodeId, event.getServerId());
                syncWithStartNode(client, affectedNodeId, event.getServerId());
                // One update event is published per handled change, so an event with three
                // reference changes publishes three.
                eventPublisher.publishEvent(new AddressSpaceUpdatedEvent(ServerIdentifier.of(event.getServerId())));
            } else if (modelChangeVerbs.contains(NodeAdded)) {
                log.info("Node addition detected. Affected node {} for server {}", affectedNodeId, event.getServerId());
                syncForNode(client, affectedNodeId, event.getServerId());
                eventPublisher.publishEvent(new AddressSpaceUpdatedEvent(ServerIdentifier.of(event.getServerId())));
            } else if (modelChangeVerbs.contains(NodeDeleted)) {
                log.info("Node deletion detected. Affected node {} for server {}", affectedNodeId, event.getServerId());
                // A deleted node that can still be read on the server is refreshed instead of
                // removed.
                if (client.doesNodeExist(affectedNodeId.toString())) {
                    syncForNode(client, affectedNodeId, event.getServerId());
                } else {
                    deleteNode(client, affectedNodeId, event.getServerId());
                }
                eventPublisher.publishEvent(new AddressSpaceUpdatedEvent(ServerIdentifier.of(event.getServerId())));
            } else if (modelChangeVerbs.contains(DataTypeChanged)) {
                log.info("Data type change detected. Affected node {} for server {}", affectedNodeId, event.getServerId());
                // No update event is published for data type changes.
                updateNode(client, affectedNodeId, event.getServerId());
            }
        }
    }

    private void handleSemanticModelChangeEvent(OpcuaClient client, final ModelChangeEvent event) throws OpcuaClientException {
        Variant[] variants = event.getVariants();
        SemanticChangeStructureDataType[] semanticChanges = variants[1].asClass(SemanticChangeStructureDataType[].class,
                new SemanticChangeStructureDataType[0]);
        for(SemanticChangeStructureDataType semanticChange : semanticChanges) {
            NodeId affectedNodeId = semanticChange.getAffected();
            log.info("Semantic change detected. Affected node {} for server {}", affectedNodeId, event.getServerId());
            // Every semantic change is handled as a refresh of the affected node alone.
            updateNode(client, affectedNodeId, event.getServerId());
        }
    }

    /**
     * Package-visible and reusable apart from the event flow. Scan errors propagate as
     * OpcuaClientException, while inventory sync failures are only logged.
     */
    void syncWithStartNode(OpcuaClient client, final NodeId startNodeId, String serverId) throws OpcuaClientException {
        Node startNode = Node.builder().nodeId(startNodeId.toString()).build();
        List<Node> startNodeAndAncestors = addressSpaceScanner.scanReverse(client, serverId, startNode);
        if (CollectionUtils.isEmpty(startNodeAndAncestors)) {
            return;
        }
        // scanReverse returns the resolved start node first, followed by its ancestors, so index 0
        // replaces the bare id-only node built above.
        startNode = startNodeAndAncestors.get(0);
        List<Node> ancestors = startNodeAndAncestors.subList(1, startNodeAndAncestors.size());
        // Ancestors are created in the inventory before the subtree sync, so the start node has
        // parents to attach to.
        for (Node node : ancestors) {
            addressSpaceInventoryService.createOrUpdateNode(node, client.getNamespaceTable(), asGId(serverId));
        }

        // The forward scan from the resolved start node fills the queue that the inventory sync
        // consumes, bounded by the sixty-minute timeout.
        Queue<Node> queue = new ConcurrentLinkedQueue<>(addressSpaceScanner.scan(client, serverId, startNode, false));
        try {
            addressSpaceInventoryService.syncAndStoreAddressSpace(queue, startNode, client.getNamespaceTable(), asGId(serverId), INVENTORY_SYNC_TIMEOUT_IN_MINUTES);
        } catch (AddressSpaceInventorySyncException | InterruptedException e) {
            log.error("Could not synchronize address space inventory objects for server {}", serverId, e);
        }
    }

    /**
     * Stores only the affected node in the data store, but creates or updates it and all its
     * ancestors in the inventory.
     */
    private void syncForNode(OpcuaClient client, final NodeId affectedNodeId, String serverId) throws OpcuaClientException {
        Node affectedNode = Node.builder().nodeId(affectedNodeId.toString()).build();
        List<Node> startNodeAndAncestors = addressSpaceScanner.scanReverse(client, serverId, affectedNode);
        if (CollectionUtils.isEmpty(startNodeAndAncestors)) {
            return;
        }

        synchronized (acquireLockForServer(serverId)) {
            addressSpaceDataStoreService.storeAddressSpace(Arrays.asList(startNodeAndAncestors.get(0)), serverId);
        }

        for (Node node : startNodeAndAncestors) {
            addressSpaceInventoryService.createOrUpdateNode(node, client.getNamespaceTable(), asGId(serverId));
        }
    }

    private void updateNode(OpcuaClient client, final NodeId affectedNodeId, String serverId) throws OpcuaClientException {
        Node affectedNode = Node.builder().nodeId(affectedNodeId.toString()).build();
        List<Node> startNodeAndAncestors = client.scanReverse(affectedNode);
        // A node the server cannot resolve yields an empty list and is skipped silently.
        if (CollectionUtils.isEmpty(startNodeAndAncestors)) {
            return;
        }

        affectedNode = startNodeAndAncestors.get(0);
        // Applied before both stores receive the node, so each sees the form that
        // Nodes.useNsUriForNode produces with the client's namespace table.
        Nodes.useNsUriForNode(affectedNode, client.getNamespaceTable());

        synchronized (acquireLockForServer(serverId)) {
            addressSpaceDataStoreService.updateNodeInAddressSpace(affectedNode, serverId);
        }
        // The inventory update runs outside the lock, as in syncForNode and deleteNode.
        addressSpaceInventoryService.updateNode(affectedNode, client.getNamespaceTable(), asGId(serverId));
    }
    private void deleteNode(OpcuaClient client, final NodeId affectedNodeId, String serverId) {
        // The same converted id is used for both stores so their entries match.
        String nodeIdWithNsUri = NodeIds.toNodeIdWithNsUri(client.getNamespaceTable(), affectedNodeId.toString());
        synchronized (acquireLockForServer(serverId)) {
            addressSpaceDataStoreService.deleteNodeFromAddressSpace(nodeIdWithNsUri, serverId);
        }
        // The second argument is passed as null.
        addressSpaceInventoryService.deleteNode(nodeIdWithNsUri, null, asGId(serverId));
    }

    private Object acquireLockForServer(String serverId) {
        // Guarding the check and insert together keeps two threads from creating different locks
        // for the same server; later calls with that id always get the first object stored.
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
