/*
 * Scans an OPC UA server's address space on request. It either returns the address space held in
 * the address-space data store, or browses the server through the client and stores the result.
 * Each public entry point first takes a lock object specific to the server id, so scans and stores
 * for one server run one at a time while different servers proceed in parallel. Nodes from the
 * client are rewritten with the client's namespace table before they reach the store.
 */
package com.selvavel.opcua.client.gateway;

import c8y.ua.Node;

import com.selvavel.opcua.client.Nodes;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.addressspace.service.AddressSpaceDataStoreService;
import com.galbevo.ua.stack.core.Identifiers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AddressSpaceScanner {

    private static final Logger log = LoggerFactory.getLogger(AddressSpaceScanner.class);

    private final AddressSpaceDataStoreService addressSpaceDataStoreService;
    /**
     * One lock object per server id, created on first request and never removed here; calls for
     * different ids never contend on the same monitor.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    @Autowired
    public AddressSpaceScanner(final AddressSpaceDataStoreService addressSpaceDataStoreService) {
        this.addressSpaceDataStoreService = addressSpaceDataStoreService;
    }

    /**
     * When isForced is false the stored address space wins if present; an empty result or a
     * failing store read both lead to a full scan from the root folder.
     */
    public List<Node> scan(final OpcuaClient client, final String serverId, final boolean isForced, final boolean quickScan) throws OpcuaClientException {
        // Holding the server's lock makes the store read and any following scan-and-store one step
        // for that server, so two callers cannot both miss the store and scan twice in parallel.
        synchronized (acquireLockForServer(serverId)) {
            if (!isForced) {
                //fetch from local database
                try {
                    Optional<List<Node>> addressSpaceFromDataStore = addressSpaceDataStoreService.fetchFromDataStore(serverId);
                    if (addressSpaceFromDataStore.isPresent()) {
                        return addressSpaceFromDataStore.get();
                    }
                } catch (Exception ex) {
                    log.error("Exception occurred during address space scan, triggering forced scan", ex);
                    // A store read failure is not rethrown; it degrades into the same full scan a
                    // forced call would run.
                    return forcedScan(client, serverId, Node.builder().nodeId(Identifiers.RootFolder.toString()).build(), quickScan);
                }
            }
            return forcedScan(client, serverId, Node.builder().nodeId(Identifiers.RootFolder.toString()).build(), quickScan);
        }
    }

    /**
     * Always scans the live server from startNode, ignoring any stored address space, then stores
     * the result.
     */
    public List<Node> scan(final OpcuaClient client, final String serverId, final Node startNode, final boolean quickScan) throws OpcuaClientException {
        synchronized (acquireLockForServer(serverId)) {
            return forcedScan(client, serverId, startNode, quickScan);
        }
    }

    private List<Node> forcedScan(final OpcuaClient client, final String serverId, final Node startNode, final boolean quickScan) throws OpcuaClientException {
        log.info("Scan address space starting from node {} for server {}, light scan: {}", startNode.getNodeId(), serverId, quickScan);
        // Called outside the try block, so a client failure propagates as OpcuaClientException and
        // nothing is stored.
        List<Node> addressSpaceNodes = client.scan(startNode, quickScan);
        try {
            addressSpaceNodes.forEach((n -> Nodes.useNsUriForNode(n, client.getNamespaceTable())));
            // The start node is converted too because it is handed to the store alongside the
            // scanned nodes.
            Nodes.useNsUriForNode(startNode, client.getNamespaceTable());
            // The list returned to the caller is whatever the store returns, not the raw scan
            // result.
            addressSpaceNodes = addressSpaceDataStoreService.syncAndStoreAddressSpace(addressSpaceNodes, startNode, serverId);
            log.info("Address space scanned and stored to data store for server {}", serverId);
        } catch (Throwable ex) {
            log.warn("Unable to store address space into local database. Accessing to address space will require a full rescan.", ex);
        }
        return addressSpaceNodes;
    }

    public List<Node> scanReverse(final OpcuaClient client, final String serverId, final Node startNode) throws OpcuaClientException {
        synchronized (acquireLockForServer(serverId)) {
            List<Node> addressSpaceNodes = client.scanReverse(startNode);
            addressSpaceNodes.forEach((n -> Nodes.useNsUriForNode(n, client.getNamespaceTable())));
            // Reverse scans never read the store; they only add the nodes they find.
            storeAncestorNodes(addressSpaceNodes, serverId);
            return addressSpaceNodes;
        }
    }

    private void storeAncestorNodes(final List<Node> addressSpaceNodes, final String serverId) {
        // A list of zero or one node stores nothing; for a list of three, entries 1 and 2 are
        // stored and entry 0 is skipped.
        if (addressSpaceNodes.size() > 1) {
            List<Node> ancestorList = new ArrayList<>();
            ancestorList.addAll(addressSpaceNodes.subList(1, addressSpaceNodes.size()));
            addressSpaceDataStoreService.storeAddressSpace(ancestorList, serverId);
        }
    }

    private Object acquireLockForServer(final String serverId) {
        // Synchronizing on the map makes check-then-put atomic, so two threads asking for a new id
        // at once get the same lock object.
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
