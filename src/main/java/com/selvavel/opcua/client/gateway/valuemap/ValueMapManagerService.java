/*
 * Buffers the newest OPC UA value of each node, per server, in memory and persists each server's
 * buffered values to the platform on a fixed schedule. Read, data-change and abnormal-status
 * events become a timestamp/string pair merged into that server's map; each sync swaps every
 * non-empty map for a fresh one and hands the old map to the value map repository. When a
 * disconnected server is missing from inventory, its stored map is deleted and its id enters a
 * stop set, which blocks its events and the sync that follows; each sync then clears the set.
 * Orphaned value maps are cleaned at bootstrap and on a separate schedule, only once platform
 * credentials exist.
 */
package com.selvavel.opcua.client.gateway.valuemap;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.bootstrap.model.BootstrapReadyEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerDisconnectedEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueAbnormalStatusCodeEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueReadSuccessfulEvent;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformProvider;
import com.selvavel.opcua.client.gateway.subscription.model.DataChangedEvent;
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
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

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
	 * Keyed by the server id string, the same string GId.getValue() yields in
	 * removeValueMapForServer, so the events and the removal address the same entry.
	 */
	private ConcurrentHashMap<String, ServerValueMap> valueMaps = new ConcurrentHashMap<>();
	// Servers removed since the last sync; their values are ignored until the set is cleared
	private Set<String> stopSet = ConcurrentHashMap.newKeySet();

	/**
	 * Set as the lifetime of every new ServerValueMap; the same property with "000" appended sets
	 * the sync period, so the default 30 gives 30000 ms.
	 */
	@Value("${gateway.valueMap.lifeTime:30}")
	private Long valueMapLifetimeInSeconds = 30L;


	@EventListener
	public void checkIfServerWasDisconnectedBecauseOfDeletion(ServerDisconnectedEvent serverDisconnectedEvent) {
		try {
			ServerIdentifier serverIdentifier = serverDisconnectedEvent.getServerIdentifier();
			GId serverId = serverIdentifier.getInventoryIdentifier();
			// Only a server deleted from inventory loses its map; a plain disconnect keeps the
			// buffered values so the next sync can still persist them.
			if (inventoryRepository.isMissing(serverId)) {
				log.info("Deletion of server {} detected", serverId);
				removeValueMapForServer(serverId);
			} else {
				log.info("Server {} was disconnected, but managed object not deleted. Keeping Value Map",
						serverId);

			}
		} catch (Exception e) {
			// The exception is caught and logged here so it does not reach the code that published
			// the event.
			log.error("Unexpected Error when managing value map: {}", e);
		}
	}


	/**
	 * The id enters the stop set before the in-memory map is removed, so an event checked after
	 * this point is dropped instead of re-creating the entry.
	 */
	public void removeValueMapForServer(GId serverId) {
		log.info("Preventing Value map upgrades for deleted server {}", serverId);
		valueMapRepository.deleteServerValueMapForServer(serverId.getValue());
		stopSet.add(serverId.getValue());
		valueMaps.remove(serverId.getValue());
	}


	@EventListener(classes = { ValueReadSuccessfulEvent.class, DataChangedEvent.class,
			ValueAbnormalStatusCodeEvent.class })
	public void onBaseDataValueEventReceived(BaseDataValueEvent event) {

		String serverId = event.getServerId();

		String value = getValueStringOrNull(event);
		Long lastUpdated = getLastUpdatedOrNull(event);

		// The stop-set check follows the value conversion, so a removed server's events are still
		// converted but then dropped.
		if (stopSet.contains(serverId)) {
			log.info("Ignoring value from removed server {}", serverId);
			return;
		}

		// Either field may be null: an event with no DataValue yields (null, null), and one with a
		// value but no source timestamp yields (null, text).
		PlatformOpcuaValue opcuaValue = new PlatformOpcuaValue(lastUpdated, value);

		log.trace("VM {}, Put {}-> {}", serverId, event.getNodeId(), opcuaValue);

		// compute runs atomically per key, so concurrent events for one server neither lose a put
		// nor create two maps; the first value for a server creates its map.
		valueMaps.compute(serverId, (key, valueMap) -> {
			ServerValueMap target = valueMap != null ? valueMap : emptyServerValueMap();
			target.put(event.getNodeId(), opcuaValue);
			return target;
		});
	}

	// The appended "000" turns the configured seconds into milliseconds
	@Scheduled(fixedRateString = "${gateway.valueMap.lifeTime:30}000")
	public void syncAllValueMaps() {

		if (valueMaps.isEmpty()) {

			log.info("No values are currently known. Skipping persisting value maps");
		} else {
			log.info("Storing value maps for all servers for which values have been seen {}",
					valueMaps.keySet().toString());
			// Servers whose maps are empty are skipped inside updateValueMapForServerInPlatform,
			// so they cost only a lookup.
			valueMaps.keySet().forEach(serverKey -> updateValueMapForServerInPlatform(serverKey));
		}
		// Clearing here means a removed server is skipped for one sync and its later values are
		// accepted again.
		stopSet.clear();
	}

	@EventListener
	@Order(3)
	public void cleanOrphanedValueMapsAtStartup(BootstrapReadyEvent bootstrapReadyEvent) {
		try {
			clearAwayOrphanedValueMaps();
		} catch (Exception e) {
			log.error("Unexpected Error while cleaning away orphaned value maps: {}", e);
		}
	}
	
	/**
	 * Default 3600 gives 3600000 ms, so orphan cleanup runs hourly unless configured.
	 */
	@Scheduled(fixedRateString = "${gateway.valueMap.orphanDetectionInterval:3600}000")
	public void clearAwayOrphanedValueMaps() {

		if (!platformProvider.isCredentialsAvailable()) {

			log.info("No credentials are available yet: Cannot clean away orphaned server value maps.");
			return;
		}

		log.info("Cleaning away orphaned server value maps");
		// The gateway device's owner is the only argument the cleanup receives.
		valueMapRepository.cleanAwayOrphanedServerValueMaps(gatewayManager.getGatewayDetails().getGatewayDevice()
				.getOwner());

	}


	private void updateValueMapForServerInPlatform(String serverId) {

		// Never null: a missing entry is created empty here rather than returned as absent.
		ServerValueMap serverValueMap = getServerValueMapFromMemory(serverId);
		if (serverValueMap.isEmpty()) {
			log.debug("Server value map for server {} is empty, skipping persisting.", serverId);
			return;
		} else if (stopSet.contains(serverId)) {
			log.info("Skipping value map update for recently removed server {}", serverId);
			return;
		} else {
			log.debug("Storing value map for server {}", serverId);
			// Resets to an empty map before persisting, so the next sync sends only newer values.
			valueMaps.replace(serverId, serverValueMap, emptyServerValueMap());
			// The detached map is persisted after the swap, so events arriving during the call
			// land in the fresh map and wait for the next sync.
			valueMapRepository.updateValueMap(serverId, serverValueMap);

		}

	}

	/**
	 * Calling this for an unknown server registers an empty map, which later syncs iterate but
	 * skip as empty.
	 */
	public ServerValueMap getServerValueMapFromMemory(String serverId) {
		return valueMaps.computeIfAbsent(serverId, key -> {
			log.info("Initializing new value map for server Id {}", serverId);
			return emptyServerValueMap();
		});

	}

	@NotNull
	private ServerValueMap emptyServerValueMap() {
		ServerValueMap serverValueMap;
		serverValueMap = new ServerValueMap();
		serverValueMap.setLifeTime(valueMapLifetimeInSeconds);

		return serverValueMap;
	}

	@Nullable
	private String getValueStringOrNull(BaseDataValueEvent event) {
		String value = null;
		if (event.getValue() != null) {

			DataValue dval = event.getValue();

			// A DataValue without a Variant yields null rather than a string, so
			// PlatformOpcuaValue receives no text.
			if (dval.getValue() != null) {
				Variant	variant= dval.getValue();
				value = variant.toString();
			}
		}
		return value;
	}

	@Nullable
	private Long getLastUpdatedOrNull(BaseDataValueEvent event) {
		if (event.getValue() == null) {
			return null;
		}
		// The source timestamp is used, converted to epoch milliseconds; a missing one yields null
		// rather than a fallback time.
		return event.getValue().getSourceTimestamp() != null
				? Long.valueOf(event.getValue().getSourceTimestamp().getTimeInMillis())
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

	/**
	 * Returns the live map, not a copy, so changes made by callers alter what the next sync
	 * persists.
	 */
	public ConcurrentHashMap<String, ServerValueMap> getValueMaps() {
		return valueMaps;
	}

	/**
	 * Also live: adding an id here blocks that server's events until the next sync clears the set.
	 */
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

	/**
	 * Replacing the map discards any values buffered in the previous one without persisting them.
	 */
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
