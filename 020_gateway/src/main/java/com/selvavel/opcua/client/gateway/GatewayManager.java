/*
 * Keeps the gateway's connections in line with its OPC UA server child devices in the platform
 * inventory. When bootstrap reports the gateway device, establishServerConnections stores it in
 * the shared GatewayDetails and connects to each child whose c8y_ua_ClientConfig is present, valid
 * and not disabled. It then schedules detectServersAddedRemovedOrUpdated at a fixed delay, which
 * compares inventory children with the connection manager's servers and connects, disconnects or
 * updates them. The opcuaConnectionDisabled flag, set by disableOPCUACommunication and cleared by
 * reestablishServerConnections, makes connectToServer skip every server in between. It also runs a
 * once-per-run crash check through a data-store key, and reads or creates the gateway's
 * application identity config, encrypting a plain private key before writing it back.
 */
package com.selvavel.opcua.client.gateway;

import c8y.ua.ClientConfig;
import c8y.ua.IdentityConfig;

import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.IdentityTools;
import com.selvavel.opcua.client.gateway.bootstrap.model.BootstrapReadyEvent;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.configuration.InventoryUpdateProcessingModeConfiguration;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.connection.model.ReestablishConnectionEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerDisconnectedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerReconnectedEvent;
import com.selvavel.opcua.client.gateway.cyclicreader.CyclicReadExecutor;
import com.selvavel.opcua.client.gateway.datastore.DataStore;
import com.selvavel.opcua.client.gateway.encryption.EncryptionService;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypeRepository;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.opcua.common.valuemap.ValueMapRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class GatewayManager implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(GatewayManager.class);

    @Autowired
    private EncryptionService encryptionService;

    /**
     * Data-store key whose presence at the first crash check of a run is taken as a crash of the
     * previous run; if absent, it is written with the value "1" during that check.
     */
    public static final String GATEWAY_CRASH_DB_KEY = "gateway_crash_check";

    private final GatewayGeneralConfiguration generalConfiguration;

    private final CyclicReadExecutor cyclicReadExecutor;

    private final ConnectionManager connectionManager;

    private final ApplicationEventPublisher eventPublisher;

    @Lazy
    @Qualifier("pmAwareInventoryRepository")
    private final InventoryRepository inventoryRepository;

    @Lazy
    private final AlarmRepository alarmRepository;

    @Lazy
    private final DataStore dataStore;

    private final TaskScheduler scheduler;

    private final AddressSpaceCleaner addressSpaceCleaner;

    private final ValueMapRepository valueMapRepository;

    private final InventoryUpdateProcessingModeConfiguration processingModeConfiguration;

    @SuppressWarnings("unused")
    private DeviceTypeRepository deviceTypeRepository;

    // only do crash check once during one agent lifespan
    private boolean gatewayCrashAlreadyChecked = false;

    /**
     * Shared server list and gateway device, built in afterPropertiesSet; volatile because the
     * scheduled sync reads it on a scheduler thread while event handlers and setGatewayDetails use
     * it on others.
     */
    private volatile GatewayDetails gatewayDetails;

    private final IdentityTools identityTools;

    /**
     * True from disableOPCUACommunication until the next reestablishServerConnections;
     * connectToServer checks it before every connection attempt, so no server can connect while it
     * is set.
     */
    private volatile boolean opcuaConnectionDisabled = false;

    /**
     * Cyclic reads are removed first, then connections are closed and the server list is cleared,
     * and only after that is the flag set, so a connect attempt already running while this
     * executes is not blocked by the flag.
     */
    public void disableOPCUACommunication() {
        log.info("Disabling all OPC UA communication");
        // 1. delete all cyclic reads
        // 2. disconnect all servers
        // 3. delete all current servers in gateway

        this.cyclicReadExecutor.removeAllCyclicReads();
        this.connectionManager.closeAllConnections();
        this.gatewayDetails.clearServerIdentifiers();
        opcuaConnectionDisabled = true;
    }

    public void enableOPCUACommunication() {
        // Does nothing unless communication was disabled earlier, so repeated enable calls do not
        // trigger a reconnect pass over all servers.
        if (opcuaConnectionDisabled) {
            log.info("(Re-)Enabling all OPC UA Communication");
            reestablishServerConnections();
        }
    }

    /**
     * Creates a c8y_OpcuaServer managed object carrying the given config as a child of the gateway
     * device and returns what the repository created; the gateway device must have been set by the
     * bootstrap handler first.
     */
    public ManagedObjectRepresentation addChildDeviceToGateway(ClientConfig clientConfig, String name) {
        ManagedObjectRepresentation gatewayDevice = gatewayDetails.getGatewayDevice();

        ManagedObjectRepresentation childDevice = new ManagedObjectRepresentation();
        childDevice.setType("c8y_OpcuaServer");
        childDevice.setName(name);
        childDevice.set(clientConfig, "c8y_ua_ClientConfig");



        return this.inventoryRepository.createChildDevice(childDevice, gatewayDevice.getId());
    }

    public void removeServerFromGateway(ServerDisconnectedEvent serverDisconnectedEvent) {
        log.info("Remove server " + serverDisconnectedEvent.getServerIdentifier());
        gatewayDetails.removeServer(serverDisconnectedEvent.getServerIdentifier());
    }

    /**
     * The gateway device is stored before connectToAllServers because getAllGatewayServers reads
     * its id to list the children. The periodic sync is scheduled only after the first connection
     * pass, and the fully-initialized flag is set before the crash check runs.
     */
    @Order(1)
    public void establishServerConnections(BootstrapReadyEvent bre) {
        log.info("Bootstrapping is done, gateway device is available: {}", bre.getGatewayDevice().getId());
        gatewayDetails.setGatewayDevice(bre.getGatewayDevice());

        // false: the first connection pass publishes no ServerReconnectedEvent.
        connectToAllServers(false);

        log.info("Scheduling OPC UA servers added/removed/updated with fixed delay: {}",
                generalConfiguration.getDetectServersAddedOrRemoveInterval());
        // detect server added, removed or updated
        this.scheduler.scheduleWithFixedDelay(this::detectServersAddedRemovedOrUpdated,
                generalConfiguration.getDetectServersAddedOrRemoveInterval());
        gatewayDetails.setFullyInitialized(true);

        checkIfGatewayCrashed();

        log.info("Gateway is fully initialized! Details: {}", gatewayDetails);
    }

    /**
     * With generateReconnectEvent true, each server that passes connectToServer's config checks
     * publishes a ServerReconnectedEvent; the re-enable path passes true and bootstrap passes
     * false.
     */
    public void connectToAllServers(boolean generateReconnectEvent) {
        Collection<ManagedObjectRepresentation> allServers = getAllGatewayServers();
        log.info("Found {} child device(s), trying to connect to them if OPCUA config is available", allServers.size());
        for (ManagedObjectRepresentation serverMO : allServers) {
            connectToServer(serverMO, generateReconnectEvent);
        }
    }

    public void reestablishServerConnections() {
        // The flag is cleared before connecting; otherwise connectToServer would skip every
        // server.
        opcuaConnectionDisabled = false;
        connectToAllServers(true);
    }

    public Collection<ManagedObjectRepresentation> getAllGatewayServers() {
        // Lists the inventory children of the gateway device; each one is a candidate OPC UA
        // server, and only those with a client config are connected later.
        return Optional.of(inventoryRepository.getChildDevices(gatewayDetails.getGatewayDevice().getId()))
                .orElseGet(ArrayList::new);
    }

    /**
     * Runs at most once per instance. If the key is present, a MAJOR c8y_ua_GatewayCrash alarm is
     * raised on the gateway device and the key is left in place. If it is absent, it is written so
     * that the next start can find it.
     */
    public void checkIfGatewayCrashed() {
        if (gatewayCrashAlreadyChecked) {
            log.debug("Checked for gateway crash before, skipping now.");
            return;
        }

        log.info("Checking if gateway crashed on last run...");

        if (dataStore.get(GATEWAY_CRASH_DB_KEY).isPresent()) {
            log.warn("Gateway crash key exists in data store - creating alarm!");

            // create gateway crash alarm on gateway device
            alarmRepository.create(gatewayDetails.getGatewayDevice().getId(), "c8y_ua_GatewayCrash",
                    SelvavelSeverities.MAJOR.name(),
                    "Gateway crashed on last run! Please check the log files and memory dumps to see what caused this.");
        } else {
            log.info("Gateway was closed gracefully. Creating entry in data store for next run.");
            dataStore.store(GATEWAY_CRASH_DB_KEY, "1");
        }

        gatewayCrashAlreadyChecked = true;
    }

    /**
     * Reconnects one server only if it is still a child of the gateway, matched by inventory id,
     * and is not currently connected. The reconnect always publishes a ServerReconnectedEvent.
     */
    public void onReestablishConnection(ReestablishConnectionEvent serverId) {
        Optional<ManagedObjectRepresentation> serverMO = getAllGatewayServers().stream()
                .filter(c -> c.getId().equals(serverId.getServerIdentifier().getInventoryIdentifier())).findAny();
        if (!connectionManager.isServerConnected(serverId.getServerIdentifier()) && serverMO.isPresent()) {
            log.debug("Reconnect to the server: {}, MO: {}", serverId.getServerIdentifier(),
                    serverMO.get());
            connectToServer(serverMO.get(), true);
        }
    }

    /**
     * Guard order: missing config, disabled communication, parameters rejected by checkParameter
     * (a left result), then target state "disabled". Each guard returns early without touching
     * GatewayDetails and without publishing an event.
     */
    private void connectToServer(ManagedObjectRepresentation serverMO, boolean generateReconnectEvent) {
        ClientConfig clientConfig = (ClientConfig) serverMO.get("c8y_ua_ClientConfig");

        if (Objects.isNull(clientConfig)) {
            log.warn("Connection config is not set for server: {}", serverMO.getId().getValue());
            return;
        }

        if (this.opcuaConnectionDisabled) {
            log.warn("OPC UA communication is disabled. Skipping connecting to {}", clientConfig.getServerUrl());
            return;
        }

        if (clientConfig.checkParameter().isLeft()) {
            log.warn("Connection config is not valid for server: {}, {}", clientConfig, serverMO.getId().getValue());
            return;
        }

        if ("disabled"
                .equalsIgnoreCase(clientConfig.getTargetConnectionState())) {
            log.info("Target connections state of server: [{}] is disabled, will not connect",
                    serverMO.getId().getValue());
            return;
        }

        // Identifier built from the inventory name and id, with null passed as the third argument.
        ServerIdentifier serverIdentifier = new ServerIdentifier(serverMO.getName(), serverMO.getId(), null);

        try {
            // The server is registered before connecting and removed again if getOrConnect throws,
            // so GatewayDetails keeps only servers whose connect call returned normally.
            gatewayDetails.addServer(serverIdentifier);
            log.info("Server {} added to gateway", serverIdentifier);
            connectionManager.getOrConnect(serverIdentifier, clientConfig);
            log.info("Server {} connected", serverIdentifier);
        } catch (Exception ex) {
            // The full stack trace is logged only at debug level; otherwise only the exception
            // message is logged, at error level.
            if (log.isDebugEnabled()) {
                log.debug("Unable to connect to server: {}", serverIdentifier, ex);
            } else {
                log.error("Unable to connect to server: {}, reason: {}", serverIdentifier, ex.getMessage());
            }
            gatewayDetails.removeServer(serverIdentifier);
        }
        // Reached after both a successful and a failed connect, so the event is published either
        // way; it is not published after an early return above.
        if (generateReconnectEvent) {
            this.eventPublisher.publishEvent(new ServerReconnectedEvent(serverIdentifier, clientConfig));
        }
    }

    /**
     * Compares inventory children (fresh) with the connection manager's identifiers (local) by
     * inventory id. Example: fresh {A enabled, B disabled, C flagged for update} and local {B, D}
     * connects A, disconnects B and D, purges D from local storage, deletes D's value map and
     * address-space nodes, and reconnects C after clearing its update flag in the inventory.
     */
    void detectServersAddedRemovedOrUpdated() {
        // Skips this round until bootstrap has set the gateway device; the next scheduled run
        // tries again.
        if (Objects.isNull(inventoryRepository) || Objects.isNull(gatewayDetails.getGatewayDevice())) {
            log.info("Platform connection is not ready, try again next round");
            return;
        }

        Collection<ManagedObjectRepresentation> freshServers = this.inventoryRepository
                .getChildDevices(this.gatewayDetails.getGatewayDevice().getId());
        Collection<ServerIdentifier> localServers = this.connectionManager.getAllServerIdentifiers();

        // Detect servers to connect
        Collection<ManagedObjectRepresentation> toConnects = freshServers.stream().filter(
                serverMO -> localServers.stream().noneMatch(
                        serverIdentifier -> serverIdentifier.getInventoryIdentifier().equals(serverMO.getId())))
                .filter(this::isTargetConnectionEnabled).collect(Collectors.toSet());

        // Detect servers to disconnect
        Supplier<Stream<ServerIdentifier>> removedServers = () -> localServers.stream().filter(
                localServer -> freshServers.stream()
                        .noneMatch(serverMO -> serverMO.getId().equals(localServer.getInventoryIdentifier())));

        // removedServers is a Supplier because a Stream can be consumed only once, and this set of
        // local-only servers is needed four times: here, in the disconnect union, for value-map
        // deletion and for address-space cleanup.
        Collection<ServerIdentifier> removeLocalStored = removedServers.get().collect(Collectors.toSet());

        // Local servers whose inventory object still exists but has no client config or has the
        // target state "disabled".
        Stream<ServerIdentifier> disabledServers = localServers.stream()
                .filter(localServer -> freshServers.stream()
                        .filter(serverMO -> serverMO.getId().equals(localServer.getInventoryIdentifier()))
                        .anyMatch(this::isTargetConnectionDisabled));

        // The two streams never overlap: removed servers have no fresh object, while disabled ones
        // must have one.
        Collection<ServerIdentifier> toDisconnects = Stream.concat(removedServers.get(), disabledServers)
                .collect(Collectors.toSet());

        // Every fresh server flagged for update, whether or not it is connected.
        // isTargetConnectionEnabled keeps these out of toConnects, so they are reached only
        // through the update loop below.
        Collection<ManagedObjectRepresentation> toUpdates = freshServers.stream()
                .filter(this::isTargetConnectionUpdated).collect(Collectors.toSet());

        // Sync servers connection changes
        for (ServerIdentifier toDisconnect : toDisconnects) {
            // Removed and disabled servers are disconnected and dropped from GatewayDetails. Only
            // removed ones are also purged from the connection manager's local storage in the next
            // loop, so disabled servers keep their stored entity.
            this.connectionManager.disconnect(toDisconnect);
            this.gatewayDetails.removeServer(toDisconnect);
        }
        for (ServerIdentifier removedServer : removeLocalStored) { // Remove stored entity of the removed servers
            this.connectionManager.removeServerFromLocal(removedServer);
        }
        for (ManagedObjectRepresentation toConnect : toConnects) {
            connectToServer(toConnect, false);
        }
        for (ManagedObjectRepresentation toUpdate : toUpdates) {
            // Identifier rebuilt from the inventory name and id, the same way connectToServer
            // builds it, to query the connection state.
            ServerIdentifier serverIdentifier = new ServerIdentifier(toUpdate.getName(), toUpdate.getId(), null);
            if (this.connectionManager.isServerConnected(serverIdentifier)) {
                this.connectionManager.disconnect(serverIdentifier);
                log.info("Server {} disconnected for update", toUpdate.getName());
            }
            // Never null here, because isTargetConnectionUpdated only selects servers whose config
            // is present.
            ClientConfig config = (ClientConfig) toUpdate.get("c8y_ua_ClientConfig");
            // The update flag is cleared in the inventory before reconnecting, so the next round
            // does not select the server for update again. Only the config fragment and the id are
            // sent, using the server update processing mode.
            config.setTargetUpdateState(false);
            ManagedObjectRepresentation updateable = new ManagedObjectRepresentation();
            updateable.set(config, "c8y_ua_ClientConfig");
            updateable.setId(toUpdate.getId());
            this.inventoryRepository.update(updateable, processingModeConfiguration.getServerUpdateProcessingMode());
            connectToServer(toUpdate, false);
        }

        // delete value map for removed servers
        removedServers.get().forEach(si -> {
            // Value maps are deleted by the string value of the removed server's inventory id.
            log.info("Deleting Value Map for server {}", si);
            valueMapRepository.deleteServerValueMapForServer(si.getInventoryIdentifier().getValue());
        });
        // clean up address space nodes
        this.addressSpaceCleaner.tryClean(removedServers.get(), this.gatewayDetails.getGatewayDevice().getOwner());
    }

    /**
     * Spring calls this once the bean's properties are set, building gatewayDetails from the
     * general configuration; every other method dereferences it without a null check.
     */
    @Override
    public void afterPropertiesSet() {
        gatewayDetails = GatewayDetails.builder().generalConfiguration(generalConfiguration).build();
    }

    /**
     * Three outcomes: a config flagged as AES-GCM encrypted is returned as is; a config present
     * but not flagged (a null flag counts as false) gets its private key encrypted, is flagged and
     * is written back; an absent config is generated and written. An empty result from
     * encryptPrivateKey throws GeneralSecurityException, and nothing is written then.
     */
    public IdentityConfig getApplicationIdentity() throws IOException, GeneralSecurityException {
        log.info("Reading application identity config from gateway MO");
        GId gatewayId = this.getGatewayDetails().getGatewayDevice().getId();
        ManagedObjectRepresentation gatewayMo = this.inventoryRepository.get(gatewayId);
        IdentityConfig identityConfig = gatewayMo.get(IdentityConfig.class);

        if (identityConfig != null) {
            if (Optional.ofNullable(identityConfig.getPkIsAESGCMEncrypted()).orElse(false)) {
                log.info("Encrypted identity config found");
                return identityConfig;
            } else {
                identityConfig
                        .setPk(identityTools.encryptPrivateKey(identityConfig.getPrivateKey())
                                .orElseThrow(GeneralSecurityException::new));
                identityConfig.setPkIsAESGCMEncrypted(true);
                log.info("Unencrypted identity config found, updated private key");
                return generateApplicationIdentity(gatewayId, identityConfig);
            }
        } else {
            return generateApplicationIdentity(gatewayId, identityTools.generateApplicationIdentityConfig());
        }
    }

    /**
     * Writes only the identity fragment onto the gateway object by id, using the gateway update
     * processing mode, and returns the same config object it was given.
     */
    private IdentityConfig generateApplicationIdentity(GId gatewayId, IdentityConfig identityConfig)
            throws IOException, GeneralSecurityException {
        log.info("Update or generating new identity config");

        ManagedObjectRepresentation update = new ManagedObjectRepresentation();
        update.setId(gatewayId);
        update.set(identityConfig);
        this.inventoryRepository.update(update, this.processingModeConfiguration.getGatewayUpdateProcessingMode());
        return identityConfig;
    }

    private Optional<ClientConfig> getClientConfig(ManagedObjectRepresentation serverMO) {
        ClientConfig clientConfig = (ClientConfig) serverMO.get("c8y_ua_ClientConfig");
        return Optional.ofNullable(clientConfig);
    }

    /**
     * A server with no client config counts as disabled, so a connected one is disconnected by the
     * periodic sync.
     */
    private boolean isTargetConnectionDisabled(ManagedObjectRepresentation serverMO) {
        Optional<ClientConfig> clientConfig = getClientConfig(serverMO);
        return !clientConfig.isPresent()
                || "disabled".equalsIgnoreCase(
                        clientConfig.get().getTargetConnectionState());
    }

    /**
     * Servers pending update count as not enabled, so the periodic sync connects them only through
     * its update loop, after clearing the flag.
     */
    private boolean isTargetConnectionEnabled(ManagedObjectRepresentation serverMO) {
        return !isTargetConnectionDisabled(serverMO) && !isTargetConnectionUpdated(serverMO);
    }

    private boolean isTargetConnectionUpdated(ManagedObjectRepresentation serverMO) {
        Optional<ClientConfig> clientConfig = getClientConfig(serverMO);
        return clientConfig.isPresent() && clientConfig.get().getTargetUpdateState();
    }

    @Autowired
    public GatewayManager(GatewayGeneralConfiguration generalConfiguration, CyclicReadExecutor cyclicReadExecutor,
            ConnectionManager connectionManager, ApplicationEventPublisher eventPublisher,
            InventoryRepository inventoryRepository, AlarmRepository alarmRepository,
            DataStore dataStore, TaskScheduler scheduler,
            AddressSpaceCleaner addressSpaceCleaner, ValueMapRepository valueMapRepository,
            InventoryUpdateProcessingModeConfiguration processingModeConfiguration, IdentityTools identityTools) {
        this.generalConfiguration = generalConfiguration;
        this.cyclicReadExecutor = cyclicReadExecutor;
        this.connectionManager = connectionManager;
        this.eventPublisher = eventPublisher;
        this.inventoryRepository = inventoryRepository;
        this.alarmRepository = alarmRepository;
        this.dataStore = dataStore;
        this.scheduler = scheduler;
        this.addressSpaceCleaner = addressSpaceCleaner;
        this.valueMapRepository = valueMapRepository;
        this.processingModeConfiguration = processingModeConfiguration;
        this.identityTools = identityTools;
    }

    public GatewayDetails getGatewayDetails() {
        return gatewayDetails;
    }

    public void setGatewayDetails(GatewayDetails gatewayDetails) {
        this.gatewayDetails = gatewayDetails;
    }

    public boolean isOpcuaConnectionDisabled() {
        return opcuaConnectionDisabled;
    }
}
