/*
 * Keeps the stored device type mappings of each server current by running device type matching and
 * saving the matched nodes with a timestamp. Refreshes start from a fixed-delay schedule for every
 * server of the gateway, and from address space update events for a single server. Both load all
 * device types and call updateServerMapping. That method serializes work per server through a lock
 * object held in the locks map, and for partial device type sets it keeps earlier mappings of
 * device types outside the fetched set. getServerMappedNodes also moves a mapping collection still
 * stored on the server's inventory object into the mapped nodes repository.
 */
package com.selvavel.opcua.client.gateway.mappings;

import c8y.ua.data.DeviceTypeMappedNode;
import c8y.ua.data.DeviceTypeMappedNodeCollection;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.Nodes;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.configuration.InventoryUpdateProcessingModeConfiguration;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.connection.model.AddressSpaceUpdatedEvent;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.platform.repository.MappedNodesRepository;
import com.selvavel.opcua.client.gateway.subscription.model.DeviceTypeFetchedItems;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ServerMappingsRepository {

    private static final Logger log = LoggerFactory.getLogger(ServerMappingsRepository.class);

    @Autowired
    @Qualifier("pmAwareInventoryRepository")
    private InventoryRepository inventoryRepository;

    @Autowired
    @Qualifier("mappedNodesRepository")
    private MappedNodesRepository mappedNodesRepository;

    @Autowired
    private DeviceTypeRepository deviceTypeRepository;

    @Autowired
    private DeviceTypeMatchingService deviceTypeMatchingService;

    @Autowired
    private GatewayManager gatewayManager;

    @Autowired
    private ConnectionManager connectionManager;

    @Autowired
    private InventoryUpdateProcessingModeConfiguration processingModeConfiguration;

    /**
     * One lock object per server id, created on first use by acquireLockForServer; no entry is
     * ever removed in this class.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    /**
     * The delay default and the initial delay are both 43,200,000 ms, i.e. 12 hours. synchronized
     * keeps runs on this bean from overlapping.
     */
    @Scheduled(fixedDelayString = "${gateway.serverMappings.syncInterval:43200000}", initialDelay = 12 * 60 * 60 * 1000)
    public synchronized void scheduleUpdateServerMappings() throws ServerNotConnectedException, OpcuaClientException {
        // One timestamp shared by all servers of this run, taken before any matching.
        final DateTime lastUpdatedDateTime = DateTime.now();

        // Perform matching for all servers
        Map<String, DeviceType> deviceTypeMap = deviceTypeRepository.getAllDeviceTypes();
        DeviceTypeFetchedItems deviceTypeFetchedItems = new DeviceTypeFetchedItems(deviceTypeMap, true);

        Collection<ServerIdentifier> serverIdentifiers = gatewayManager.getGatewayDetails().getServerIdentifiers();

        // updateServerMapping may throw and nothing here catches it, so a failure for one server
        // stops the remaining servers in this run.
        if (Objects.nonNull(serverIdentifiers)) {
            for (ServerIdentifier serverIdentifier : serverIdentifiers) {
                updateServerMapping(serverIdentifier.getInventoryIdentifier().getValue(), deviceTypeFetchedItems, lastUpdatedDateTime);
            }
        }
    }

    @EventListener(AddressSpaceUpdatedEvent.class)
    public void onAddressSpaceUpdated(AddressSpaceUpdatedEvent event) throws ServerNotConnectedException, OpcuaClientException {
        log.info("Address space updated, updating device type mappings for server: {}", event.getServerId());
        final DateTime lastUpdatedDateTime = DateTime.now();

        // Perform matching for the updated server
        Map<String, DeviceType> deviceTypeMap = deviceTypeRepository.getAllDeviceTypes();
        DeviceTypeFetchedItems deviceTypeFetchedItems = new DeviceTypeFetchedItems(deviceTypeMap, true);

        // Only the server named in the event is refreshed.
        updateServerMapping(event.getServerId().getInventoryIdentifier().getValue(), deviceTypeFetchedItems, lastUpdatedDateTime);
    }

    public void updateServerMapping(String serverId, DeviceTypeFetchedItems deviceTypeFetchedItems, DateTime updatedDateTime)
            throws ServerNotConnectedException, OpcuaClientException {
        // Serializes updates for the same server, whether from the schedule or an event, while
        // different servers proceed in parallel.
        synchronized (acquireLockForServer(serverId)) {
            log.info("Start update mappings for server: {}", serverId);
            // Matching runs before the connection is checked; if the server turns out not to be
            // connected, the result is discarded.
            Collection<DeviceTypeMappedNode> matchingNodes =
                    deviceTypeMatchingService.matches(serverId, new ArrayList<>(deviceTypeFetchedItems.getDeviceTypes().values()));
            Optional<OpcuaClient> connection = connectionManager.getConnection(new ServerIdentifier(GId.asGId(serverId)));
            if (!connection.isPresent()) {
                log.info("Server is not connected, skip updating server mapping.");
                return;
            }
            DeviceTypeMappedNodeCollection deviceTypeMappedNodeCollection = new DeviceTypeMappedNodeCollection();
            deviceTypeMappedNodeCollection.setLastUpdated(updatedDateTime);
            matchingNodes.forEach(deviceTypeMappedNodeCollection::addMappedNode);
            // When only some device types were fetched, earlier mappings of the other device types
            // are carried over so they are not lost on save.
            if (!deviceTypeFetchedItems.isAllDeviceTypes()) {
                Collection<DeviceTypeMappedNode> otherApplicableDeviceTypeMappedNodes = getOtherApplicableDeviceTypeMappedNodes(
                        serverId, matchingNodes,
                        deviceTypeFetchedItems);
                otherApplicableDeviceTypeMappedNodes.forEach(deviceTypeMappedNodeCollection::addMappedNode);
            }
            // Applied to the whole collection, carried-over nodes included, just before saving.
            Nodes.useNsUriForMappedNodes(deviceTypeMappedNodeCollection, connection.get().getNamespaceTable());
            mappedNodesRepository.update(serverId, deviceTypeMappedNodeCollection);
        }
    }

    /**
     * Example: fetched types A and B, new matches only for A, previous mappings for A, B and C.
     * matched = {A} and nonApplicable = {B}, so only the C entries are returned; A comes from the
     * new matches and B is dropped as no longer matching. With no previous collection the list is
     * empty.
     */
    private Collection<DeviceTypeMappedNode> getOtherApplicableDeviceTypeMappedNodes(String serverId,
                                                                                     Collection<DeviceTypeMappedNode> matchingNodes,
                                                                                     DeviceTypeFetchedItems deviceTypeFetchedItems) {
        DeviceTypeMappedNodeCollection prevDTMappedNodeCollection = getServerMappedNodes(serverId);
        Collection<DeviceTypeMappedNode> otherApplicableDTMappedNodes = new ArrayList<>();
        if (prevDTMappedNodeCollection == null) {
            return otherApplicableDTMappedNodes;
        }

        // Get all matching device types for current server
        HashSet<String> matchedDeviceTypeIds = new HashSet<>();
        matchingNodes.forEach(deviceTypeMappedNode ->
                matchedDeviceTypeIds.add(deviceTypeMappedNode.getDeviceTypeId())
        );

        // Get all not applicable device types for current server
        HashSet<String> nonApplicableDeviceTypeIds = new HashSet<>();
        deviceTypeFetchedItems.getDeviceTypes().forEach((deviceTypeId, deviceType) -> {
            if (!matchedDeviceTypeIds.contains(deviceTypeId)) {
                nonApplicableDeviceTypeIds.add(deviceTypeId);
            }
        });

        // Select out all DeviceTypeMappedNode not within earlier criteria
        prevDTMappedNodeCollection.getMappings().forEach(deviceTypeMappedNode -> {
            if (!matchedDeviceTypeIds.contains(deviceTypeMappedNode.getDeviceTypeId()) &&
                    !nonApplicableDeviceTypeIds.contains(deviceTypeMappedNode.getDeviceTypeId())) {
                otherApplicableDTMappedNodes.add(deviceTypeMappedNode);
            }
        });

        return otherApplicableDTMappedNodes;
    }

    /**
     * Not a plain read: if the collection is still stored on the server's inventory object, it is
     * cleared there and copied to the mapped nodes repository only when that repository has none.
     * The repository copy is then returned.
     */
    public DeviceTypeMappedNodeCollection getServerMappedNodes(String serverId) {
        DeviceTypeMappedNodeCollection collectionFromInventory = inventoryRepository.get(GId.asGId(serverId))
                .get(DeviceTypeMappedNodeCollection.class);
        if (Objects.nonNull(collectionFromInventory)) {
            ManagedObjectRepresentation mo = new ManagedObjectRepresentation();
            mo.setId(GId.asGId(serverId));
            mo.set(null, DeviceTypeMappedNodeCollection.class);
            inventoryRepository.update(mo);
            // backup in case mapped nodes is not there in db
            if (Objects.isNull(mappedNodesRepository.get(serverId))) {
                // An existing repository entry wins over the inventory copy.
                mappedNodesRepository.create(serverId, collectionFromInventory);
            }
            log.info("Device type mapped node for server {} are removed from inventory", serverId);
        }
        return mappedNodesRepository.get(serverId);
    }

    private Object acquireLockForServer(String serverId) {
        // Guarding the check and the insert with one monitor makes two threads asking for the same
        // new server get the same object.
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
