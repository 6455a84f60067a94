/*
 * Rebuilds and stores, per server, the list of nodes matched to device types, either for all
 * configured servers on a schedule or for one server after its address space changes. Both entry
 * points load all device types, stamp one timestamp and call updateServerMapping, which matches
 * nodes, requires a live connection, optionally merges still-valid previous mappings, and hands
 * the result to the mapped nodes repository. Updates for the same server are serialised by a
 * per-server lock object kept in a shared map, while different servers can update at once. Reading
 * the previous mappings first moves any copy left in the inventory into the mapped nodes
 * repository.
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ServerMappingsRepository {

    private static final Logger log = LoggerFactory.getLogger(ServerMappingsRepository.class);

    private static final String syncIntervalFixedDelayString = "${gateway.mappings.syncInterval:43200000}"; // 12 hours

    /**
     * Injected as a string and used here only in the log line; falls back to 43200000 milliseconds
     * when the property is unset.
     */
    @Value("${gateway.mappings.syncInterval:43200000}")
    private String syncIntervalDelayString;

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
     * Holds one monitor object per server id; entries are added by acquireLockForServer and never
     * removed by this class.
     */
    private final Map<String, Object> locks = new ConcurrentHashMap<>();

    /**
     * Method-level synchronization keeps two scheduled runs from overlapping, while the per-server
     * lock inside updateServerMapping also serialises them against address-space events.
     */
    public synchronized void scheduleUpdateServerMappings() throws ServerNotConnectedException, OpcuaClientException {
        log.info("Fetching gateway mappings with interval {}", syncIntervalDelayString);
        // Taken once before the loop, so every server updated in this run gets the same
        // lastUpdated value.
        DateTime lastUpdatedDateTime = DateTime.now();
        Map<String, DeviceType> deviceTypeMap = deviceTypeRepository.getAllDeviceTypes();
        DeviceTypeFetchedItems deviceTypeFetchedItems = new DeviceTypeFetchedItems(deviceTypeMap, true);
        Collection<ServerIdentifier> serverIdentifiers = gatewayManager.getGatewayDetails().getServerIdentifiers();
        // A null server collection means no servers are updated in this run.
        if (Objects.nonNull(serverIdentifiers)) {
            for (ServerIdentifier serverIdentifier : serverIdentifiers) {
                // An exception from one server propagates out of the loop, so servers after it are
                // not updated in that run.
                updateServerMapping(serverIdentifier.getInventoryIdentifier().getValue(), deviceTypeFetchedItems, lastUpdatedDateTime);
            }
        }
    }

    /**
     * Unlike the scheduled path this is not synchronized on the instance; only the per-server lock
     * orders it against other updates of the same server.
     */
    public void onAddressSpaceUpdated(AddressSpaceUpdatedEvent event)
            throws ServerNotConnectedException, OpcuaClientException {
        log.info("Address space updated, updating device type mappings for server: {}", event.getServerId());
        DateTime lastUpdatedDateTime = DateTime.now();
        Map<String, DeviceType> deviceTypeMap = deviceTypeRepository.getAllDeviceTypes();
        DeviceTypeFetchedItems deviceTypeFetchedItems = new DeviceTypeFetchedItems(deviceTypeMap,
                true);
        updateServerMapping(event.getServerId().getInventoryIdentifier().getValue(), deviceTypeFetchedItems,
                lastUpdatedDateTime);
    }

    /**
     * Both callers in this class construct the fetched items with true as the second argument, so
     * whether the merge branch below runs depends on what isAllDeviceTypes returns for those
     * objects.
     */
    public void updateServerMapping(String serverId, DeviceTypeFetchedItems deviceTypeFetchedItems,
            DateTime updatedDateTime) throws ServerNotConnectedException, OpcuaClientException {
        synchronized (acquireLockForServer(serverId)) {
            log.info("Start update mappings for server: {}", serverId);
            // Matching runs before the connection check, so its result is discarded when the
            // server turns out to be disconnected.
            Collection<DeviceTypeMappedNode> matchingNodes = deviceTypeMatchingService.matches(serverId,
                    new ArrayList<>(deviceTypeFetchedItems.getDeviceTypes().values()));

            Optional<OpcuaClient> connection = connectionManager.getConnection(new ServerIdentifier(GId.asGId(serverId)));
            // Without a connection there is no namespace table to apply, so nothing is stored and
            // the previous mappings stay as they were.
            if (!connection.isPresent()) {
                log.info("Server is not connected, skip updating server mapping.");
                return;
            }

            DeviceTypeMappedNodeCollection deviceTypeMappedNodeCollection = new DeviceTypeMappedNodeCollection();
            deviceTypeMappedNodeCollection.setLastUpdated(updatedDateTime);
            matchingNodes.forEach(deviceTypeMappedNodeCollection::addMappedNode);
            // For a partial set of device types, previous mappings for types outside the fetched
            // set are carried over so they are not lost when the new collection is stored.
            if (!deviceTypeFetchedItems.isAllDeviceTypes()) {
                Collection<DeviceTypeMappedNode> otherApplicableDeviceTypeMappedNodes = getOtherApplicableDeviceTypeMappedNodes(serverId, matchingNodes, deviceTypeFetchedItems);
                otherApplicableDeviceTypeMappedNodes
                        .forEach(deviceTypeMappedNodeCollection::addMappedNode);
            }

            // Passes the connected client's namespace table, which is why the connection must be
            // present before this point.
            Nodes.useNsUriForMappedNodes(deviceTypeMappedNodeCollection, connection.get().getNamespaceTable());

            mappedNodesRepository.update(serverId, deviceTypeMappedNodeCollection);
        }
    }


    /**
     * Keeps previous mappings whose device type was neither matched now nor among the fetched
     * types. Example: fetched {A, B}, matches only for A, previous mappings for A, B and C;
     * matched = {A}, non-applicable = {B}, so only the C mapping is returned.
     */
    private Collection<DeviceTypeMappedNode> getOtherApplicableDeviceTypeMappedNodes(
            String serverId,
            Collection<DeviceTypeMappedNode> matchingNodes,
            DeviceTypeFetchedItems deviceTypeFetchedItems) {
        DeviceTypeMappedNodeCollection prevDTMappedNodeCollection = getServerMappedNodes(serverId);

        Collection<DeviceTypeMappedNode> otherApplicableDTMappedNodes = new ArrayList<>();
        // No stored mappings yet means there is nothing to carry over, so an empty list is
        // returned.
        if (prevDTMappedNodeCollection == null) {
            return otherApplicableDTMappedNodes;
        }

        HashSet<String> matchedDeviceTypeIds = new HashSet<>();
        matchingNodes.forEach(deviceTypeMappedNode -> matchedDeviceTypeIds.add(deviceTypeMappedNode.getDeviceTypeId()));

        HashSet<String> nonApplicableDeviceTypeIds = new HashSet<>();
        deviceTypeFetchedItems.getDeviceTypes().forEach((deviceTypeId, deviceType) -> {
            if (!matchedDeviceTypeIds.contains(deviceTypeId)) {
                nonApplicableDeviceTypeIds.add(deviceTypeId);
            }
        });

        prevDTMappedNodeCollection.getMappings().forEach(deviceTypeMappedNode -> {
            if (!matchedDeviceTypeIds.contains(deviceTypeMappedNode.getDeviceTypeId()) &&
                    !nonApplicableDeviceTypeIds.contains(deviceTypeMappedNode.getDeviceTypeId())) {
                otherApplicableDTMappedNodes.add(deviceTypeMappedNode);
            }
        });
        return otherApplicableDTMappedNodes;
    }

    /**
     * Reads the inventory on every call; the value returned always comes from the mapped nodes
     * repository and can be null when nothing is stored there.
     */
    public DeviceTypeMappedNodeCollection getServerMappedNodes(String serverId) {
        // Mappings still stored as an inventory fragment are moved to the mapped nodes repository
        DeviceTypeMappedNodeCollection collectionFromInventory = (DeviceTypeMappedNodeCollection) inventoryRepository.get(GId.asGId(serverId))
                .get(DeviceTypeMappedNodeCollection.class);
        if (Objects.nonNull(collectionFromInventory)) {
            // Sends an update whose only content is a null value for the mapping fragment on this
            // server's record, which is what the log below reports as removal.
            ManagedObjectRepresentation mo = new ManagedObjectRepresentation();
            mo.setId(GId.asGId(serverId));
            mo.set(null, DeviceTypeMappedNodeCollection.class);
            inventoryRepository.update(mo);

            // An entry already in the mapped nodes repository takes precedence; the inventory copy
            // is only used to seed it when none exists.
            if (Objects.isNull(mappedNodesRepository.get(serverId))) {
                mappedNodesRepository.create(serverId, collectionFromInventory);
            }

            log.info("Device type mapped node for server {} are removed from inventory", serverId);
        }

        return mappedNodesRepository.get(serverId);
    }

    /**
     * Returns the same object for the same id on every call, so synchronizing on it serialises
     * updates per server. Locking the map makes the check-then-put a single step, so two threads
     * never create different locks for one id.
     */
    private Object acquireLockForServer(String serverId) {
        synchronized (locks) {
            if (locks.containsKey(serverId)) {
                return locks.get(serverId);
            } else {
                Object lock = new Object();
                locks.put(serverId, lock);
                return lock;
            }
        }
    }
}
