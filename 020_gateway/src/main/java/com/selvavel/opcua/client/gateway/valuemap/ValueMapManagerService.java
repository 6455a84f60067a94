package com.selvavel.opcua.client.gateway.valuemap;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.bootstrap.model.BootstrapReadyEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerDisconnectedEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformProvider;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.opcua.common.valuemap.PlatformOpcuaValue;
import com.selvavel.opcua.common.valuemap.ServerValueMap;
import com.selvavel.opcua.common.valuemap.ValueMapRepository;
import com.selvavel.sdk.client.identity.IdentityApi;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.Variant;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

/**
 * Keeps an in memory cache of the latest values and their seen timestamps per server and
 * synchronises it with the value map persistence in the platform.
 */
@Service
public class ValueMapManagerService {

    private static final Logger log = LoggerFactory.getLogger(ValueMapManagerService.class);

    @Autowired
    private IdentityApi identityApi;

    @Autowired
    private InventoryRepository inventoryRepository;

    @Autowired
    private ValueMapRepository valueMapRepository;

    @Autowired
    private PlatformProvider platformProvider;

    @Autowired
    private GatewayManager gatewayManager;


    /**
     * Keyed by the string value of the server's inventory id, the same key used for the stop set
     * and the repository.
     */
    private ConcurrentHashMap<String, ServerValueMap> valueMaps = new ConcurrentHashMap<>();

    // After a server is deleted do no longer perform value map updates for that server
    private Set<String> stopSet = ConcurrentHashMap.newKeySet();

    @Value("${gateway.valueMap.lifeTime:30}")
    private Long valueMapLifetimeInSeconds = 30l;


    /**
     * Check if a server was disconnected because its managed object has been deleted.
     *
     * @param serverDisconnectedEvent
     */
    public void checkIfServerWasDisconnectedBecauseOfDeletion(
            ServerDisconnectedEvent serverDisconnectedEvent) {
        try {
            ServerIdentifier serverIdentifier = serverDisconnectedEvent.getServerIdentifier();
            GId serverId = serverIdentifier.getInventoryIdentifier();
            // The value map is deleted only when the server's managed object is gone. A plain
            // disconnect keeps it so values survive a reconnect.
            if (inventoryRepository.isMissing(serverId)) {
                log.info("Deletion of server {} detected", serverId);
                removeValueMapForServer(serverId);
            } else {
                log.info("Server {} was disconnected, but managed object not deleted. Keeping Value Map",
                        serverId);
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so a failed inventory lookup leaves the
            // value map untouched.
            log.error("Unexpected Error when managing value map: {}", e);
        }
    }

    /**
     * After a server has been deleted a given value map is no longer needed. Also its updates should
     * be stopped to allow for a clean deletion and prevent value map updates from being restored.
     *
     * @param serverId
     */
    public void removeValueMapForServer(GId serverId) {
        log.info("Preventing Value map upgrades for deleted server {}", serverId);
        valueMapRepository.deleteServerValueMapForServer(serverId.getValue());
        // The id goes into the stop set before its in-memory map is removed, so events checked
        // after this point are dropped instead of creating a fresh map for the deleted server.
        stopSet.add(serverId.getValue());
        valueMaps.remove(serverId.getValue());
    }

    /**
     * Register base data value events to allow for gradual enhancement of the value map.
     *
     * @param event
     */
    public void onBaseDataValueEventReceived(BaseDataValueEvent event) {
        String serverId = event.getServerId();
        String value = getValueStringOrNull(event);
        Long lastUpdated = getLastUpdatedOrNull(event);

        // Values for a server in the stop set are discarded until the next sync pass clears the
        // set.
        if (stopSet.contains(serverId)) {
            log.info("Ignoring value from removed server {}", serverId);
        } else {
            PlatformOpcuaValue opcuaValue = new PlatformOpcuaValue(lastUpdated, value);
            getServerValueMapFromMemory(serverId);
            log.trace("VM {}, Put {}-> {}", serverId, event.getNodeId(), opcuaValue);
            valueMaps.computeIfPresent(serverId, (key, valueMap) -> {
                valueMap.put(event.getNodeId(), opcuaValue);
                return valueMap;
            });
        }
    }

    /**
     * Update value maps for all servers in memory whose information has been seen during the runtime
     * of the gateway.
     */
    public void syncAllValueMaps() {
        if (valueMaps.isEmpty()) {
            log.info("No values are currently known. Skipping persisting value maps");
        } else {
            log.info("Storing value maps for all servers for which values have been seen {}",
                    valueMaps.keySet().toString());
            // Iterating a ConcurrentHashMap key set is weakly consistent. Servers added during the
            // pass may or may not be visited in this pass.
            valueMaps.keySet().forEach(serverKey -> updateValueMapForServerInPlatform(serverKey));
        }
        // after all value maps have been updated, the stopSet can be removed again, as it will not
        // influence further updates.
        stopSet.clear();
    }

    /**
     * After the bootstrapping had been performed, clean away all orphaned server value maps.
     *
     * @param bootstrapReadyEvent
     */
    @Order(3)
    public void cleanOrphanedValueMapsAtStartup(BootstrapReadyEvent bootstrapReadyEvent) {
        try {
            // Errors are only logged, so a failing cleanup does not propagate out of bootstrap
            // handling.
            clearAwayOrphanedValueMaps();
        } catch (final Exception e) {
            log.error("Unexpected Error while cleaning away orphaned value maps: {}", e);
        }

    }

    /**
     * Clean away all orphaned server value maps of the gateway device's owner, if credentials are
     * available.
     */
    public void clearAwayOrphanedValueMaps() {
        // Cleanup needs platform credentials to query the repository. Without them it is skipped
        // and not retried here.
        if (!platformProvider.isCredentialsAvailable()) {
            log.info(
                    "No credentials are available yet: Cannot clean away orphaned server value maps.");
        } else {
            log.info("Cleaning away orphaned server value maps");
            // Only value maps belonging to the owner of the gateway device are considered for
            // cleanup.
            valueMapRepository
                    .cleanAwayOrphanedServerValueMaps(gatewayManager.getGatewayDetails().getGatewayDevice()
                            .getOwner());
        }
    }

    /**
     * Fetches the value map from memory and persists it in the platform, then starts a fresh one.
     * Will skip, when the value map is empty or the server was recently removed.
     *
     * @param serverId
     */
    private void updateValueMapForServerInPlatform(String serverId) {
        ServerValueMap serverValueMap = getServerValueMapFromMemory(serverId);
        // An empty map is never written, so a server whose values were just persisted is not
        // overwritten with nothing on the next pass.
        if (serverValueMap.isEmpty()) {
            log.debug("Server value map for server {} is empty, skipping persisting.", serverId);
        } else {
            if (stopSet.contains(serverId)) {
                log.info("Skipping value map update for recently removed server {}", serverId);
            } else {
                log.debug("Storing value map for server {}", serverId);
                // Replaces the map with a new, empty one before persisting it. The next sync then
                // stores only values seen since this one.
                emptyServerValueMap(serverId);
                valueMapRepository.updateValueMap(serverId, serverValueMap);
            }
        }
    }

    /**
     * Reads the value map for the given server from memory.
     *
     * @param serverId
     * @return the current server value map in memory for the given server. Creates a new one if it
     *         does not exist yet.
     */
    public ServerValueMap getServerValueMapFromMemory(String serverId) {
        ServerValueMap serverValueMap = valueMaps.get(serverId);
        if (serverValueMap == null) {
            log.info("Initializing new value map for server Id {}", serverId);
            // A missing entry is created on demand, so callers always get a non-null map.
            ServerValueMap freshValueMap = new ServerValueMap();
            freshValueMap.setLifeTime(valueMapLifetimeInSeconds);
            ServerValueMap existingValueMap = valueMaps.putIfAbsent(serverId, freshValueMap);
            serverValueMap = existingValueMap != null ? existingValueMap : freshValueMap;
        }
        return serverValueMap;
    }

    @NotNull
    private ServerValueMap emptyServerValueMap(String serverId) {
        ServerValueMap serverValueMap;
        serverValueMap = new ServerValueMap();
        // Every new map gets the configured lifetime, 30 seconds unless the property is set.
        serverValueMap.setLifeTime(valueMapLifetimeInSeconds);
        // Overwrites any existing entry for this server. The previous map object is no longer
        // reachable through this service.
        valueMaps.put(serverId, serverValueMap);
        return serverValueMap;
    }

    @Nullable
    private String getValueStringOrNull(BaseDataValueEvent event) {
        String value = null;
        // Yields null when the event has no DataValue or the DataValue carries no Variant.
        // Otherwise the Variant's string form is stored.
        if (event.getValue() != null) {
            DataValue dval = event.getValue();
            if (dval.getValue() != null) {
                Variant variant = dval.getValue();
                value = variant.toString();
            }
        }
        return value;
    }

    @Nullable
    private Long getLastUpdatedOrNull(BaseDataValueEvent event) {
        // Source timestamp as epoch milliseconds, or null when the event or its timestamp is
        // absent. Stored values may therefore have a null time.
        return event.getValue() != null && event.getValue().getSourceTimestamp() != null
                ? event.getValue().getSourceTimestamp().getTimeInMillis()
                : null;
    }


    public IdentityApi getIdentityApi() {
        return identityApi;
    }


    public InventoryRepository getInventoryRepository() {
        return inventoryRepository;
    }


    public ValueMapRepository getValueMapRepository() {
        return valueMapRepository;
    }


    public PlatformProvider getPlatformProvider() {
        return platformProvider;
    }


    public GatewayManager getGatewayManager() {
        return gatewayManager;
    }


    public ConcurrentHashMap<String, ServerValueMap> getValueMaps() {
        return valueMaps;
    }


    public Set<String> getStopSet() {
        return stopSet;
    }


    public Long getValueMapLifetimeInSeconds() {
        return valueMapLifetimeInSeconds;
    }


    public void setIdentityApi(IdentityApi identityApi) {
        this.identityApi = identityApi;
    }


    public void setInventoryRepository(InventoryRepository inventoryRepository) {
        this.inventoryRepository = inventoryRepository;
    }


    public void setPlatformProvider(PlatformProvider platformProvider) {
        this.platformProvider = platformProvider;
    }


    public void setGatewayManager(GatewayManager gatewayManager) {
        this.gatewayManager = gatewayManager;
    }


    public void setValueMaps(ConcurrentHashMap<String, ServerValueMap> valueMaps) {
        this.valueMaps = valueMaps;
    }


    public void setStopSet(Set<String> stopSet) {
        this.stopSet = stopSet;
    }


    public void setValueMapLifetimeInSeconds(Long valueMapLifetimeInSeconds) {
        this.valueMapLifetimeInSeconds = valueMapLifetimeInSeconds;
    }


    public void setValueMapRepository(ValueMapRepository valueMapRepository) {
        this.valueMapRepository = valueMapRepository;
    }



}
