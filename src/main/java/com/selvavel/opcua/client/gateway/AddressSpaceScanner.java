/*
 * Scans OPC UA server address spaces and keeps the results through the address-space data store
 * service. Each public entry point holds a per-server monitor, so scans of one server run one at a
 * time while different servers can be scanned in parallel. A non-forced scan returns stored nodes
 * when there are any. Otherwise, or if reading the store throws, it scans from each start node
 * chosen by the evaluation service, first resolving a non-root start node by a reverse scan.
 * Scanned nodes are passed through Nodes.useNsUriForNode with the client's namespace table before
 * being synced into the store.
 */
package com.selvavel.opcua.client.gateway;

import c8y.ua.Node;

import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.Nodes;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.addressspace.service.AddressSpaceDataStoreService;
import com.selvavel.opcua.client.gateway.addressspace.service.AddressSpaceScanEvaluationService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AddressSpaceScanner {
    private static final Logger log = LoggerFactory.getLogger(AddressSpaceScanner.class);

    private final AddressSpaceDataStoreService addressSpaceDataStoreService;

    private final AddressSpaceScanEvaluationService addressSpaceScanEvaluationService;

    /**
     * One monitor object per server id, created on first use by acquireLockForServer.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    @Autowired
    public AddressSpaceScanner(AddressSpaceDataStoreService addressSpaceDataStoreService,
            AddressSpaceScanEvaluationService addressSpaceScanEvaluationService) {
        this.addressSpaceDataStoreService = addressSpaceDataStoreService;
        this.addressSpaceScanEvaluationService = addressSpaceScanEvaluationService;
    }

    /**
     * Forward scan on the address space tree.
     *
     * @param opcuaClient opc ua client
     * @param serverId server identifier
     * @param isForced force rescan if true
     * @param quickScan scan deeply if false
     */
    public List<Node> scan(OpcuaClient opcuaClient, String serverId, boolean isForced, boolean quickScan)
            throws OpcuaClientException {
        // If reading the store throws, a scan of the server runs instead; an empty result also
        // falls through to that scan.
        synchronized (acquireLockForServer(serverId)) {
            if (!isForced) {
                try {
                    Optional<List<Node>> dataFromStore = addressSpaceDataStoreService.fetchFromDataStore(serverId);
                    if (dataFromStore.isPresent()) {
                        return dataFromStore.get();
                    }
                } catch (Exception ex) {
                    log.error("Exception occurred during address space scan, triggering forced scan", ex);
                    return scanOpcUaServer(opcuaClient, serverId, quickScan);
                }
            }

            return scanOpcUaServer(opcuaClient, serverId, quickScan);
        }
    }

    /**
     * Always rescans from the given node and never reads stored data first.
     */
    public List<Node> scan(OpcuaClient opcuaClient, String serverId, Node startNode, boolean quickScan)
            throws OpcuaClientException {
        synchronized (acquireLockForServer(serverId)) {
            return this.forcedScan(opcuaClient, serverId, startNode, quickScan);
        }
    }

    private List<Node> scanOpcUaServer(OpcuaClient opcuaClient, String serverId, boolean quickScan)
            throws OpcuaClientException {
        Set<Node> startNodes = this.addressSpaceScanEvaluationService.getStartNodesBasedOnScanType(serverId);

        List<Node> scannedNodes = new LinkedList<>();
        for (Node startNode : startNodes) {
            // A partial start node is resolved with its paths and ancestors first, as the scan
            // operation does; the scan below carries them on to the nodes it finds.
            if (!NodeIds.isRootFolderNodeId(startNode.getNodeId())) {
                // The per-server monitor is already held here; Java monitors are reentrant, so
                // scanReverse can take it again. Element 0 becomes the start node, and the rest
                // are what storeAncestorNodes has just stored as ancestors.
                startNode = this.scanReverse(opcuaClient, serverId, startNode).get(0);
            }
            scannedNodes.addAll(this.forcedScan(opcuaClient, serverId, startNode, quickScan));
        }

        return scannedNodes;
    }

    private List<Node> forcedScan(OpcuaClient opcuaClient, String serverId, Node startNode, boolean quickScan)
            throws OpcuaClientException {
        log.info("Scan address space starting from node {} for server {}, light scan: {}", startNode.getNodeId(),
                serverId, quickScan);
        // The client scan sits outside the try, so its OpcuaClientException reaches the caller. A
        // failure in namespace conversion or storing is only logged, and the list is returned as
        // it stood at that point.
        List<Node> addressSpaceNodes = opcuaClient.scan(startNode, quickScan);

        try {
            addressSpaceNodes.forEach(s -> Nodes.useNsUriForNode(s, opcuaClient.getNamespaceTable()));
            // The start node is converted as well, since it is passed to the store together with
            // the scanned nodes.
            Nodes.useNsUriForNode(startNode, opcuaClient.getNamespaceTable());

            // The list returned by the store replaces the scanned list and is what the caller
            // receives.
            addressSpaceNodes = this.addressSpaceDataStoreService.syncAndStoreAddressSpace(addressSpaceNodes, startNode,
                    serverId);
            log.info("Address space scanned and stored to data store for server {}", serverId);
        } catch (Throwable t) {
            log.warn("Unable to store address space into local database. Accessing to address space will require a full rescan.",
                    t);
        }

        return addressSpaceNodes;
    }

    public List<Node> scanReverse(OpcuaClient opcuaClient, String serverId, Node startNode)
            throws OpcuaClientException {
        synchronized (acquireLockForServer(serverId)) {
            List<Node> addressSpaceNodes = opcuaClient.scanReverse(startNode);

            addressSpaceNodes.forEach(s -> Nodes.useNsUriForNode(s, opcuaClient.getNamespaceTable()));

            this.storeAncestorNodes(addressSpaceNodes, serverId);

            return addressSpaceNodes;
        }
    }

    private void storeAncestorNodes(List<Node> addressSpaceNodes, String serverId) {
        // With one element or none there are no ancestors, so nothing is stored.
        if (addressSpaceNodes.size() > 1) {
            List<Node> ancestorList = new ArrayList<>();
            ancestorList.addAll(addressSpaceNodes.subList(1, addressSpaceNodes.size()));

            this.addressSpaceDataStoreService.storeAddressSpace(ancestorList, serverId);
        }
    }

    private Object acquireLockForServer(String serverId) {
        // The check and the put happen under one block on the map, so two threads asking for the
        // same new server id receive the same monitor object.
        synchronized (this.locks) {
            if (this.locks.containsKey(serverId)) {
                return this.locks.get(serverId);
            } else {
                Object lock = new Object();
                this.locks.put(serverId, lock);
                return lock;
            }
        }
    }
}
