/*
 * Deletes the inventory managed objects that hold OPC UA address space nodes for servers that are
 * gone, and keeps a persisted set of server ids whose address space has been scanned.
 * recordAddressSpaceScan adds an id to that set in the gateway store. tryClean later takes the
 * servers reported as removed, adds recorded ids that are neither connected nor found in
 * inventory, and runs cleanForServer once for each. cleanForServer deletes the matching nodes page
 * by page, then drops the id from the recorded set and removes that server's entries from the
 * address space file store.
 */
package com.selvavel.opcua.client.gateway;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.datastore.DataStore;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectCollectionRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.RestOperations;
import com.selvavel.sdk.client.SDKException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jakarta.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AddressSpaceCleaner {

    private static final Logger log = LoggerFactory.getLogger(AddressSpaceCleaner.class);
    /**
     * Used as the key in dbStore for the String[] of scanned server ids, and as the collection
     * name in addressSpaceDataStore when a server's items are removed.
     */
    public static final String SCANNED_ADDRESS_SPACE_SERVERS = "scannedAddressSpaceServers";

    private final ConnectionManager connectionManager;

    private final InventoryRepository inventoryRepository;

    private final RestOperations restOperations;

    /**
     * Holds only the scanned-servers array under SCANNED_ADDRESS_SPACE_SERVERS.
     */
    private final DataStore dbStore;

    /**
     * Used here only to remove a server's items once its inventory nodes have been cleaned.
     */
    private final DataStore addressSpaceDataStore;

    @Autowired
    public AddressSpaceCleaner(ConnectionManager connectionManager, InventoryRepository inventoryRepository, RestOperations restOperations, @Qualifier("gatewayDataStore") DataStore dbStore, @Qualifier("addressSpaceFileDataStore") DataStore addressSpaceDataStore) {
        this.connectionManager = connectionManager;
        this.inventoryRepository = inventoryRepository;
        this.restOperations = restOperations;
        this.dbStore = dbStore;
        this.addressSpaceDataStore = addressSpaceDataStore;
    }

    /**
     * Try to clean up address space nodes of removed servers and of scanned servers that no longer exist.
     * @param removedServersReported removed server reported
     * @param owner the owner of the address space nodes to be deleted
     */
    @Async
    synchronized void tryClean(Stream<ServerIdentifier> removedServersReported, String owner) {
        // Servers the connection manager still knows; a recorded server whose id is in this set is
        // treated as live and left alone.
        Collection<String> currentServerIds = connectionManager.getAllServerIdentifiers().stream().map(identifier -> identifier.getInventoryIdentifier().getValue()).collect(Collectors.toSet());
        Collection<String> serversThatHaveAddressSpaceScanned = getAllRecordAddressSpaceScanServers();
        Stream<String> removedServerIds = removedServersReported.map(identifier -> identifier.getInventoryIdentifier().getValue());
        // A recorded server is cleaned only if both filters pass: it is not connected and
        // isMONotExisted finds no inventory object for it. The stream is lazy, so those inventory
        // lookups run during the collect below.
        Stream<String> missingServerIds = serversThatHaveAddressSpaceScanned.stream().filter(scannedServer -> !currentServerIds.contains(scannedServer)).filter(this::isMONotExisted);

        // Collecting into a set makes a server that was reported as removed and also found missing
        // get cleaned only once. This consumes the caller's stream.
        Collection<String> missingAndRemoved = Stream.concat(removedServerIds, missingServerIds).collect(Collectors.toSet());

        for (String serverId : missingAndRemoved) {
            cleanForServer(serverId, owner);
        }
    }

    private void cleanForServer(String serverId, String owner) {
        // Each pass re-requests page 1. Deleted objects drop out of the query result, so the next
        // request returns the next batch. For example, 250 deletable nodes take passes of 100, 100
        // and 50, and then an empty page ends the loop with total 250.
        boolean hasMore = true;
        int total = 0;
        int totalFailed = 0;

        log.info("Deleting address space nodes for server: {}", serverId);
        String path = buildPath(owner, serverId);

        try {
            while (hasMore) {
                ManagedObjectCollectionRepresentation nodes = restOperations.get(path, MediaType.APPLICATION_JSON_TYPE, ManagedObjectCollectionRepresentation.class);
                int failedToDelete = 0;
                for (ManagedObjectRepresentation mo : nodes.getManagedObjects()) {
                    // Objects that don't match the owner, server id and type are counted as
                    // failures and left in place.
                    if ((verifyMOToDelete(mo, owner, serverId))) {
                        try {
                            inventoryRepository.delete(mo.getId());
                        } catch (Exception e) {
                            failedToDelete++;
                            log.warn("Unable to delete MO: {}", mo.getId());
                        }
                    } else {
                        failedToDelete++;
                        log.warn("Unexpected MO returned from Inventory API: {}", mo.getId().getValue());
                    }
                }
                // Counts only the objects deleted in this pass; failed and unverified ones are
                // excluded from the logged "deleted" figure.
                total += nodes.getManagedObjects().size() - failedToDelete;
                totalFailed += failedToDelete;

                // This logic to stop deleting is simplistic and it is possible to never delete anything in edge cases.
                hasMore = nodes.getManagedObjects().size() != 0 && failedToDelete < nodes.getManagedObjects().size();
            }
        } catch (Exception e) {
            log.warn("Unable to fully clean address space for server: {}, reason: {}", serverId, e.getMessage());
        } finally {
            // The finally block runs even when a request threw, so the server id is always dropped
            // from the recorded set and the file store, and a later tryClean will not find it
            // again as missing.
            log.info("Finished deleting address space nodes for server: {}, {} managed objects deleted, {} were not deleted", serverId, total, totalFailed);
            markAddressSpaceNodesAsDeleted(serverId);
            removeAddressSpaceNodesFromDataStore(serverId);
        }
    }

    public void recordAddressSpaceScan(String serverId) {
        // The set is stored as a String[], so each call reads, extends and rewrites the whole
        // array. A server that is already present leaves it unchanged, and failures are only
        // logged.
        try {
            Optional<Serializable> servers = dbStore.get(SCANNED_ADDRESS_SPACE_SERVERS);
            if (servers.isPresent()) {
                String[] serverArray = (String[]) servers.get();
                Set<String> serverSet = new HashSet<>(Arrays.asList(serverArray));
                serverSet.add(serverId);
                dbStore.store(SCANNED_ADDRESS_SPACE_SERVERS, serverSet.toArray(new String[0]));

            } else {
                dbStore.store(SCANNED_ADDRESS_SPACE_SERVERS, new String[]{serverId});
            }
        } catch (Exception e) {
            log.warn("Unable to record address space operation for server {}, if the server is removed, its address space nodes will not be removed", serverId, e);
        }
    }

    String buildPath(String owner, String serverId) {
        // For owner "gw" and server "42" this filters on type c8y_OpcuaNode, owner gw and
        // c8y_OpcuaServerId 42. After UTF-8 URL encoding, spaces become '+' and quotes become %27,
        // and each page holds up to 100 objects.
        String query = String.format("$filter=type eq '%s'  and owner eq '%s' and %s eq '%s'", "c8y_OpcuaNode", owner, "c8y_OpcuaServerId", serverId);
        try {
            query = URLEncoder.encode(query, StandardCharsets.UTF_8.displayName());
        } catch (UnsupportedEncodingException e) {
            // The checked exception can't occur for UTF-8, but this overload of encode declares
            // it.
            throw new RuntimeException(e);
        }
        return "/inventory/managedObjects?query=" + query + "&pageSize=100&currentPage=1";
    }

    private Collection<String> getAllRecordAddressSpaceScanServers() {
        Optional<Serializable> servers = dbStore.get(SCANNED_ADDRESS_SPACE_SERVERS);
        if (servers.isPresent()) {
            String[] serverArray = (String[]) servers.get();
            return new HashSet<>(Arrays.asList(serverArray));
        } else {
            // When nothing has been recorded, tryClean processes only the reported removals.
            return Collections.emptyList();
        }
    }

    /**
     * Mark address space nodes for the specified server id as deleted in data store
     * @param serverId opcua server id
     */
    private void markAddressSpaceNodesAsDeleted(String serverId) {
        Optional<Serializable> servers = dbStore.get(SCANNED_ADDRESS_SPACE_SERVERS);
        if (servers.isPresent()) {
            String[] serverArray = (String[]) servers.get();
            Set<String> updatedServers = Stream.of(serverArray).filter(server-> !server.equals(serverId)).collect(Collectors.toSet());
            // Writes back only when serverId was actually in the stored array, which avoids a
            // needless store.
            if(updatedServers.size() < serverArray.length) {
                dbStore.store(SCANNED_ADDRESS_SPACE_SERVERS, updatedServers.toArray(new String[0]));
            }
        }
    }

    /**
     * Remove related address space nodes of server from data store
     * @param serverId opcua server id
     */
    private void removeAddressSpaceNodesFromDataStore(String serverId) {
        // The removed value is read as a List whose size is logged as the count; when nothing was
        // removed the count stays 0.
        Optional<Serializable> removedAddressSpace = addressSpaceDataStore.remove(SCANNED_ADDRESS_SPACE_SERVERS, serverId);
        int removedItemsCount = 0;
        if (removedAddressSpace.isPresent()) {
            removedItemsCount = ((List) removedAddressSpace.get()).size();
        }
        log.info("Finished deleting address space from data store for server: {}, {} items deleted", serverId, removedItemsCount);
    }

    private boolean verifyMOToDelete(ManagedObjectRepresentation mo, String owner, String serverId) {
        // All three checks repeat the query filter from buildPath, guarding against the API
        // returning objects outside it.
        return mo.getOwner().equals(owner) && mo.get("c8y_OpcuaServerId").equals(serverId) && mo.getType().equals("c8y_OpcuaNode");
    }

    private boolean isMONotExisted(String id){
        try {
            ManagedObjectRepresentation serverMO = inventoryRepository.get(GId.asGId(id));
            return Objects.isNull(serverMO);
        } catch (SDKException e) {
            // Only a 404 counts as gone. Other SDK errors return false, so an uncertain lookup
            // keeps the server's nodes instead of deleting them.
            if (e.getHttpStatus() == 404) {
                return true;
            } else {
                return false;
            }
        }
    }
}
