/*
 * Keeps one serialized list of scanned OPC UA nodes per server in a data store, all under a single
 * collection and keyed by server id. A scan that starts at the root folder replaces the stored
 * list. A scan of a sub-tree is either stored as-is when nothing is stored yet, or merged into the
 * stored list by the synchronizer. The merge, update and delete methods all follow the same
 * pattern: read the whole list through fetchFromDataStore, change it in memory, then write the
 * whole list back.
 */
package com.selvavel.opcua.client.gateway.addressspace.service;

import c8y.ua.Node;

import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.gateway.addressspace.service.synchronizer.AddressSpaceDataStoreSynchronizer;
import com.selvavel.opcua.client.gateway.addressspace.service.synchronizer.IterativeDataStoreSynchronizer;
import com.selvavel.opcua.client.gateway.datastore.DataStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AddressSpaceDataStoreService {
    private static final Logger log = LoggerFactory.getLogger(AddressSpaceDataStoreService.class);
    /**
     * Every read and write in this class uses this one collection, so each server id holds exactly
     * one address-space entry.
     */
    static final String SCANNED_ADDRESS_SPACE_SERVERS_COLLECTION = "scannedAddressSpaceServers";
    private final DataStore dataStore;
    /**
     * Merges a partial scan into the stored list; it is created here rather than injected.
     */
    private AddressSpaceDataStoreSynchronizer addressSpaceDataStoreSynchronizer = new IterativeDataStoreSynchronizer();

    @Autowired
    public AddressSpaceDataStoreService(@Qualifier("addressSpaceFileDataStore") DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * All three branches return the scanned list passed in, not the list that was stored. After a
     * sub-tree sync the caller gets only the sub-tree, while the store holds the merged full
     * space.
     */
    public List<Node> syncAndStoreAddressSpace(List<Node> scannedAddressSpaceNodes, Node startNodeWithNsu, String serverId) {
        if (NodeIds.isRootFolderNodeId(startNodeWithNsu.getNodeId())) {
            log.info("Storing full address space to data store for server {}", serverId);
            // A root scan overwrites any stored list. The cast needs the list's runtime class to
            // be Serializable.
            dataStore.store(SCANNED_ADDRESS_SPACE_SERVERS_COLLECTION, serverId, (Serializable) scannedAddressSpaceNodes, 0);
        } else {
            Optional<List<Node>> localAddressSpaceNodes = fetchFromDataStore(serverId);
            if (!localAddressSpaceNodes.isPresent()) {
                log.info("Storing partial address space to data store from start node {} for server {}", startNodeWithNsu.getNodeId(), serverId);
                dataStore.store(SCANNED_ADDRESS_SPACE_SERVERS_COLLECTION, serverId, (Serializable) scannedAddressSpaceNodes, 0);
            } else {
                log.info("Starting synchronization of local address space for sub-tree of {} for server {}", startNodeWithNsu.getNodeId(), serverId);
                // The stored list, the scanned sub-tree and the start node are passed to the
                // synchronizer, and its result replaces the stored entry.
                List<Node> syncedAddressSpace = addressSpaceDataStoreSynchronizer.syncAddressSpace(localAddressSpaceNodes.get(), scannedAddressSpaceNodes, startNodeWithNsu);
                log.info("Storing full synchronized address space to data store for server {}", serverId);
                dataStore.store(SCANNED_ADDRESS_SPACE_SERVERS_COLLECTION, serverId, (Serializable) syncedAddressSpace, 0);
            }
        }
        return scannedAddressSpaceNodes;
    }

    /**
     * The cast to List<Node> checks only that the value is a List. The element type is unchecked,
     * so a wrong element type fails later, where a Node is read.
     */
    public Optional<List<Node>> fetchFromDataStore(String serverId) {
        Optional<Serializable> addressSpace = dataStore.get(SCANNED_ADDRESS_SPACE_SERVERS_COLLECTION, serverId);
        if(addressSpace.isPresent()) {
            log.info("Return address space from data store for server {}", serverId);
            return Optional.of((List<Node>) addressSpace.get());
        }
        log.info("Data store does not contain address space for server with managed object ID {}", serverId);
        return Optional.empty();
    }

    /**
     * Merges by node id: stored nodes go into the map first and new nodes second, so a new node
     * replaces a stored one with the same id. For example, stored A,B plus new B',C gives A,B',C.
     * The result follows the map's iteration order, not the input order. A null node id makes
     * ConcurrentHashMap throw.
     */
    public void storeAddressSpace(List<Node> addressSpaceNodes, String serverId) {
        Optional<List<Node>> localAddressSpaceNodes = fetchFromDataStore(serverId);
        if (!localAddressSpaceNodes.isPresent()) {
            log.info("Storing address space nodes to data store for server {}", serverId);
            dataStore.store(SCANNED_ADDRESS_SPACE_SERVERS_COLLECTION, serverId, (Serializable) addressSpaceNodes, 0);
        } else {
            Map<String, Node> localAddressSpaceMap = new ConcurrentHashMap<>();
            for (Node localNode : localAddressSpaceNodes.get()) {
                localAddressSpaceMap.put(localNode.getNodeId(), localNode);
            }
            for (Node newNode : addressSpaceNodes) {
                localAddressSpaceMap.put(newNode.getNodeId(), newNode);
            }
            List<Node> mergedAddressSpace = new ArrayList<>(localAddressSpaceMap.values());
            dataStore.store(SCANNED_ADDRESS_SPACE_SERVERS_COLLECTION, serverId, (Serializable) mergedAddressSpace, 0);
        }
    }
    
    /**
     * Replaces only the first stored node with the same id. If no node matches, the unchanged list
     * is still written back. If nothing is stored for the server, nothing is written.
     */
    public void updateNodeInAddressSpace(Node node, String serverId) {
        String nodeId = node.getNodeId();
        Optional<List<Node>> localAddressSpaceNodesMaybe = fetchFromDataStore(serverId);
        if (localAddressSpaceNodesMaybe.isPresent()) {
            List<Node> localAddressSpaceNodes = localAddressSpaceNodesMaybe.get();
            for (int i = 0; i < localAddressSpaceNodes.size(); i++) {
                Node localNode = localAddressSpaceNodes.get(i);
                if (nodeId.equals(localNode.getNodeId())) {
                    localAddressSpaceNodes.set(i, node);
                    break;
                }
            }
            dataStore.store(SCANNED_ADDRESS_SPACE_SERVERS_COLLECTION, serverId, (Serializable) localAddressSpaceNodes, 0);
            return;
        }
        //No nodes attached to server yet, state shall be synchronized after scan
    }

	/**
	 * Removes only the first node whose id matches. The list is written back even when nothing
	 * matched, and nothing happens when the server has no stored list.
	 */
	public void deleteNodeFromAddressSpace(String nodeIdWithNsUri, String serverId) {
		Optional<List<Node>> localAddressSpaceNodesMaybe = fetchFromDataStore(serverId);
        if (localAddressSpaceNodesMaybe.isPresent()) {
            List<Node> localAddressSpaceNodes = localAddressSpaceNodesMaybe.get();
            for (int i = 0; i < localAddressSpaceNodes.size(); i++) {
                Node localNode = localAddressSpaceNodes.get(i);
                if (nodeIdWithNsUri.equals(localNode.getNodeId())) {
                	localAddressSpaceNodes.remove(i);
                	break;
                }
            }
            dataStore.store(SCANNED_ADDRESS_SPACE_SERVERS_COLLECTION, serverId, (Serializable) localAddressSpaceNodes, 0);
            return;
        }
		
	}
}
