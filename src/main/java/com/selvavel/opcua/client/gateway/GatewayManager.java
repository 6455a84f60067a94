/*
 * Keeps the gateway's OPC UA server connections in step with the server devices stored as children
 * of the gateway device in the inventory. Once BootstrapReadyEvent supplies the gateway device, it
 * connects every child with a valid, enabled client config. It then schedules a fixed-delay round
 * that reconciles new, deleted, disabled and update-flagged servers, and raises an alarm if a
 * crash marker was left in the data store. The opcuaConnectionDisabled flag gates every connect
 * attempt, and the synchronized methods keep disabling, event-driven reconnects and detection
 * rounds from interleaving. It also reads, encrypts or creates the application identity config
 * held on the gateway device.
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
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class GatewayManager implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(GatewayManager.class);

    @Autowired
    private EncryptionService encryptionService;

    /**
     * Key to be used for data store.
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

    private DeviceTypeRepository deviceTypeRepository;

    /**
     * Created in afterPropertiesSet and replaceable through the setter; volatile so scheduler and
     * event threads see the current instance.
     */
    private volatile GatewayDetails gatewayDetails;

    private final IdentityTools identityTools;

    /**
     * Read by connectToServer on every attempt; while true no server is connected.
     */
    private volatile boolean opcuaConnectionDisabled = false;

    /**
     * The flag is set first, before cyclic reads, connections and server identifiers are
     * dropped.
     */
    public synchronized void disableOPCUACommunication() {
        log.info("Disabling all OPC UA communication");
        // connectToServer checks this volatile flag, so attempts that read it after this point
        // return without connecting while the teardown below runs.
        opcuaConnectionDisabled = true;
        cyclicReadExecutor.removeAllCyclicReads();
        connectionManager.closeAllConnections();
        gatewayDetails.clearServerIdentifiers();
    }

    public void enableOPCUACommunication() {
        // Does nothing unless communication was disabled, so calling it on a running gateway
        // triggers no reconnects.
        if (opcuaConnectionDisabled) {
            log.info("(Re-)Enabling all OPC UA Communication");
            reestablishServerConnections();
        }
    }

    /**
     * Creates a c8y_OpcuaServer child under the gateway device, storing the config under the same
     * c8y_ua_ClientConfig fragment that connectToServer and the detection round read.
     */
    public ManagedObjectRepresentation addChildDeviceToGateway(ClientConfig clientConfig, String name) {
        ManagedObjectRepresentation gatewayDevice = gatewayDetails.getGatewayDevice();
        ManagedObjectRepresentation childDevice = new ManagedObjectRepresentation();
        childDevice.setType("c8y_OpcuaServer");
        childDevice.setName(name);
        childDevice.set(clientConfig, "c8y_ua_ClientConfig");
        return this.inventoryRepository.createChildDevice(childDevice, gatewayDevice.getId());
    }

    @EventListener
    public void removeServerFromGateway(ServerDisconnectedEvent serverDisconnectedEvent) {
        log.info("Remove server " + serverDisconnectedEvent.getServerIdentifier());
        // Only updates the gateway's server list; the connection itself is not touched here.
        gatewayDetails.removeServer(serverDisconnectedEvent.getServerIdentifier());
    }

    @EventListener
    @Order(1)
    public void establishServerConnections(BootstrapReadyEvent bootstrapReadyEvent) {
        log.info("Bootstrapping is done, gateway device is available: {}", bootstrapReadyEvent.getGatewayDevice().getId());
        this.gatewayDetails.setGatewayDevice(bootstrapReadyEvent.getGatewayDevice());

        // false: the initial connections publish no ServerReconnectedEvent.
        connectToAllServers(false);

        log.info("Scheduling OPC UA servers added/removed/updated with fixed delay: {}", generalConfiguration.getDetectServersAddedOrRemoveInterval());
        // With a fixed delay the next round starts only after the previous one has finished, so
        // detection rounds never overlap each other.
        scheduler.scheduleWithFixedDelay(this::detectServersAddedRemovedOrUpdated, generalConfiguration.getDetectServersAddedOrRemoveInterval());

        // Marked initialized only after initial connects were attempted and the detector was
        // scheduled.
        this.gatewayDetails.setFullyInitialized(true);
        log.info("Gateway is fully initialized! Details: {}", this.gatewayDetails);

        checkIfGatewayCrashed();
    }

    /**
     * With generateReconnectEvent true, a ServerReconnectedEvent is published for each server
     * whose config passes the checks in connectToServer.
     */
    public void connectToAllServers(boolean generateReconnectEvent) {
        Collection<ManagedObjectRepresentation> allServers = getAllGatewayServers();

        log.info("Found {} child device(s), trying to connect to them if OPCUA config is available", allServers.size());

        for (ManagedObjectRepresentation serverMO : allServers) {
            connectToServer(serverMO, generateReconnectEvent);
        }
    }

    public void reestablishServerConnections() {
        // Cleared before connecting because connectToServer returns early for every server while
        // the flag is set.
        opcuaConnectionDisabled = false;
        connectToAllServers(true);
    }

    /**
     * Requires the gateway device to be set, which establishServerConnections does.
     */
    public Collection<ManagedObjectRepresentation> getAllGatewayServers() {
        return Optional.of(inventoryRepository.getChildDevices(this.gatewayDetails.getGatewayDevice().getId())).orElseGet(ArrayList::new);
    }

    private void checkIfGatewayCrashed() {
        log.info("Checking if gateway crashed on last run...");

        // First start: no key, so "1" is stored. A later start that still finds the key raises a
        // MAJOR c8y_ua_GatewayCrash alarm on the gateway device instead of storing it again.
        if (dataStore.get(GATEWAY_CRASH_DB_KEY).isPresent()) {
            log.warn("Gateway crash key exists in data store - creating alarm!");
            alarmRepository.create(gatewayDetails.getGatewayDevice().getId(),
                    "c8y_ua_GatewayCrash", SelvavelSeverities.MAJOR.name(),
                    "Gateway crashed on last run! Please check the log files and memory dumps to see what caused this.");
        } else {
            log.info("Gateway was closed gracefully. Creating entry in data store for next run.");
            dataStore.store(GATEWAY_CRASH_DB_KEY,"1");
        }
    }

    /**
     * Synchronized with the detection round, which disconnects a server to update it and then
     * connects it again; otherwise both could connect the same server.
     */
    @EventListener(ReestablishConnectionEvent.class)
    public synchronized void onReestablishConnection(ReestablishConnectionEvent serverId) {
        // The event's server is matched to a current inventory child by inventory id; a server
        // deleted from the inventory meanwhile is not reconnected.
        Optional<ManagedObjectRepresentation> serverMO = getAllGatewayServers()
                .stream().filter(c -> c.getId().equals(serverId.getServerIdentifier().getInventoryIdentifier())).findAny();
        // Both must hold: not connected now and still present as a child device.
        if (!connectionManager.isServerConnected(serverId.getServerIdentifier()) && serverMO.isPresent()) {
            log.debug("Reconnect to the server: {}, MO: {}", serverId.getServerIdentifier(), serverMO.get());
            connectToServer(serverMO.get(), true);
        }
    }

    private void connectToServer(ManagedObjectRepresentation serverMO, boolean generateReconnectEvent) {
        ClientConfig clientConfig = (ClientConfig) serverMO.get("c8y_ua_ClientConfig");

        // Four checks, in this order, each return without connecting: no config fragment,
        // communication disabled, config rejected by checkParameter (a left result), and a target
        // connection state of "disabled" in any letter case.
        if (Objects.isNull(clientConfig)) {
            log.warn("Connection config is not set for server: {}", serverMO.getId().getValue());
            return;
        }

        if (opcuaConnectionDisabled) {
            log.warn("OPC UA communication is disabled. Skipping connecting to {}", clientConfig.getServerUrl());
            return;
        }

        if (clientConfig.checkParameter().isLeft()) {
            log.warn("Connection config is not valid for server: {}, {}", clientConfig, serverMO.getId().getValue());
            return;
        }

        if ("disabled".equalsIgnoreCase(clientConfig.getTargetConnectionState())) {
            log.info("Target connections state of server: [{}] is disabled, will not connect", serverMO.getId().getValue());
            return;
        }

        // Identity is the device name plus inventory id, the same form the detection round uses to
        // match and disconnect servers.
        ServerIdentifier serverIdentifier = new ServerIdentifier(serverMO.getName(), serverMO.getId(), null);

        try {
            // Connect to server
            this.connectionManager.getOrConnect(serverIdentifier, clientConfig);
            log.info("Server {} connected", serverIdentifier);

            // Add relation gateway <-> server
            this.gatewayDetails.addServer(serverIdentifier);

            log.info("Server {} added to gateway", serverIdentifier);
        } catch (Exception ex) {
            // Failures are logged, not rethrown, so one unreachable server does not stop
            // connectToAllServers or a detection round; the stack trace is logged only at debug
            // level.
            if (log.isDebugEnabled()) {
                log.debug("Unable to connect to server: {}", serverIdentifier, ex);
            } else {
                log.error("Unable to connect to server: {}, reason: {}", serverIdentifier, ex.getMessage());
            }
        }

        // Published after the attempt whether the connect succeeded or threw, but not when one of
        // the early checks returned.
        if (generateReconnectEvent) {
            eventPublisher.publishEvent(new ServerReconnectedEvent(serverIdentifier, clientConfig));
        }
    }

    /**
     * Example: inventory children A, B, C and local servers B, D. A and C are connected if enabled
     * and not update-flagged. D is removed: disconnected, dropped locally, its value map deleted
     * and its address space cleaned. B is disconnected if its config is disabled or missing. Any
     * child with the update flag is disconnected, has the flag cleared in the inventory and is
     * reconnected.
     */
    synchronized void detectServersAddedRemovedOrUpdated() {
        // Skips the round until the inventory repository and gateway device are available; the
        // scheduled task simply retries next time.
        if (Objects.isNull(inventoryRepository)
                || Objects.isNull(gatewayDetails.getGatewayDevice())) {
            log.info("Platform connection is not ready, try again next round");
            return;
        }

        // [[ 1.0 ]  Grab infos about servers
        Collection<ManagedObjectRepresentation> freshServers = inventoryRepository.getChildDevices(this.gatewayDetails.getGatewayDevice().getId());
        // Local state is whatever the connection manager currently tracks, compared against the
        // inventory by inventory id.
        Collection<ServerIdentifier> localServers = connectionManager.getAllServerIdentifiers();

        // [[ 2.0 ]  Grab servers which are new or with a new connection state
        // These are the servers, which target connection state is enabled and
        // is not already connected

        // A server is to connect when the target connection state is enabled
        // and is not already connected
        Collection<ManagedObjectRepresentation> toConnects = freshServers.stream()
                .filter(serverMO -> localServers.stream()
                        .noneMatch(serverIdentifier -> serverIdentifier.getInventoryIdentifier()
                                .equals(serverMO.getId())))
                .filter(this::isTargetConnectionEnabled)
                .collect(Collectors.toSet());

        // Servers known locally which no longer exist in the inventory
        Supplier<Stream<ServerIdentifier>> removedServers = () -> localServers.stream()
                .filter(localServer -> freshServers.stream()
                        .noneMatch(serverMO -> serverMO.getId().equals(localServer.getInventoryIdentifier())));

        // If there are servers which are in deleted state, then
        // make sure we clean up allocated resources
        Collection<ServerIdentifier> removeLocalStored = removedServers.get().collect(Collectors.toSet());

        // Local servers whose inventory device is disabled or has no config; local servers with no
        // inventory device at all fall under removedServers instead.
        Stream<ServerIdentifier> disabledServers = localServers.stream()
                .filter(localServer -> freshServers.stream()
                .filter(serverMO -> serverMO.getId().equals(localServer.getInventoryIdentifier()))
                .anyMatch(this::isTargetConnectionDisabled));

        // removedServers is a Supplier because a Stream can be traversed only once; each get()
        // builds a fresh stream, here and again for removeLocalStored, the value-map deletion and
        // the cleaner.
        Collection<ServerIdentifier> toDisconnects = Stream.concat(removedServers.get(), disabledServers).collect(Collectors.toSet());

        // If server target connection state needs to be updated, then
        // disconnect first, then update so the target connection state matches
        // the current one and connect again.
        Collection<ManagedObjectRepresentation> toUpdates = freshServers.stream()
                .filter(this::isTargetConnectionUpdated)
                .collect(Collectors.toSet());

        // Disconnects run before any connects or updates within the round.
        for (ServerIdentifier toDisconnect : toDisconnects) {
            this.connectionManager.disconnect(toDisconnect);
            this.gatewayDetails.removeServer(toDisconnect);
        }

        for (ServerIdentifier removedServer: removeLocalStored) {
            // Only servers gone from the inventory are removed from local storage; disabled ones
            // keep their local entries.
            this.connectionManager.removeServerFromLocal(removedServer);
        }

        // toConnects excludes update-flagged servers, so those are connected only through the
        // update loop below.
        for (ManagedObjectRepresentation toConnect : toConnects) {
            connectToServer(toConnect, false);
        }

        // Update-flagged servers are processed whether or not they are known locally.
        for (ManagedObjectRepresentation toUpdate : toUpdates) {
            ServerIdentifier serverIdentifier = new ServerIdentifier(toUpdate.getName(), toUpdate.getId(), null);

            // Disconnect happens only if a connection exists; otherwise the update still proceeds.
            if (this.connectionManager.isServerConnected(serverIdentifier)) {
                this.connectionManager.disconnect(serverIdentifier);
                log.info("Server {} disconnected for update", toUpdate.getName());
            }

            // Not null here because isTargetConnectionUpdated only selects servers that have a
            // config.
            ClientConfig config = (ClientConfig) toUpdate.get("c8y_ua_ClientConfig");
            // Clearing the flag and writing it back keeps the next round from updating the same
            // server again.
            config.setTargetUpdateState(false);
            // The update carries only the id and the config fragment, using the server update
            // processing mode.
            ManagedObjectRepresentation updateable = new ManagedObjectRepresentation();
            updateable.set(config, "c8y_ua_ClientConfig");
            updateable.setId(toUpdate.getId());
            inventoryRepository.update(updateable, processingModeConfiguration.getServerUpdateProcessingMode());

            // Reconnects through the usual checks, so a disabled or invalid config still results
            // in no connection.
            connectToServer(toUpdate, false);
        }

        // Value maps are deleted only for servers missing from the inventory, not for disabled
        // ones.
        removedServers.get().forEach(si -> {
            log.info("Deleting Value Map for server {}", si);
            valueMapRepository.deleteServerValueMapForServer(si.getInventoryIdentifier().getValue());
        });

        // The cleaner gets the removed servers together with the gateway device owner.
        addressSpaceCleaner.tryClean(removedServers.get(), gatewayDetails.getGatewayDevice().getOwner());
    }

    public void afterPropertiesSet() {
        // Built after constructor injection; the gateway device is attached later when
        // BootstrapReadyEvent arrives.
        this.gatewayDetails = GatewayDetails.builder()
                .generalConfiguration(generalConfiguration)
                .build();
    }

    /**
     * Three cases: a config already flagged AES-GCM encrypted is returned as is; an unencrypted
     * one has its private key encrypted, is flagged and written back; with none stored, a new
     * config is generated and written to the gateway device.
     */
    public IdentityConfig getApplicationIdentity() throws IOException, GeneralSecurityException {
        log.info("Reading application identity config from gateway MO");

        GId gatewayId = getGatewayDetails().getGatewayDevice().getId();

        ManagedObjectRepresentation gatewayMo = this.inventoryRepository.get(gatewayId);
        IdentityConfig identityConfig = gatewayMo.get(IdentityConfig.class);

        if (identityConfig != null) {
            // A missing flag counts as unencrypted.
            if (Optional.ofNullable(identityConfig.getPkIsAESGCMEncrypted()).orElse(false)) {
                log.info("Encrypted identity config found");
                return identityConfig;
            }
            // An empty encryption result becomes a GeneralSecurityException, so nothing is written
            // back.
            identityConfig.setPk(identityTools.encryptPrivateKey(identityConfig.getPrivateKey()).orElseThrow(GeneralSecurityException::new));
            identityConfig.setPkIsAESGCMEncrypted(true);
            log.info("Unencrypted identity config found, updated private key");
            return generateApplicationIdentity(gatewayId, identityConfig);
        }

        return generateApplicationIdentity(gatewayId, identityTools.generateApplicationIdentityConfig());
    }

    /**
     * Writes the config onto the gateway device using the gateway update processing mode and
     * returns the same object it was given.
     */
    private IdentityConfig generateApplicationIdentity(GId gatewayId, IdentityConfig identityConfig) throws IOException, GeneralSecurityException {
        log.info("Update or generating new identity config");

        ManagedObjectRepresentation update = new ManagedObjectRepresentation();
        update.setId(gatewayId);
        update.set(identityConfig);
        this.inventoryRepository.update(update, processingModeConfiguration.getGatewayUpdateProcessingMode());
        return identityConfig;
    }

    private Optional<ClientConfig> getClientConfig(ManagedObjectRepresentation serverMO) {
        ClientConfig clientConfig = (ClientConfig) serverMO.get("c8y_ua_ClientConfig");
        return Optional.ofNullable(clientConfig);
    }

    private boolean isTargetConnectionDisabled(ManagedObjectRepresentation serverMO) {
        // If the server contains no connection config then treat it
        // as it is disabled

        Optional<ClientConfig> clientConfig = getClientConfig(serverMO);

        // A server without a config counts as disabled, which gets a local connection for it
        // disconnected.
        return !clientConfig.isPresent() || "disabled".equalsIgnoreCase(clientConfig.get().getTargetConnectionState());
    }

    private boolean isTargetConnectionEnabled(ManagedObjectRepresentation serverMO) {
        // Enabled means neither disabled nor update-flagged; update-flagged servers go through the
        // update path instead.
        return !isTargetConnectionDisabled(serverMO) && !isTargetConnectionUpdated(serverMO);
    }

    private boolean isTargetConnectionUpdated(ManagedObjectRepresentation serverMO) {
        Optional<ClientConfig> clientConfig = getClientConfig(serverMO);

        // Requires a config to be present; a server with no config is never treated as updated.
        return clientConfig.isPresent() && clientConfig.get().getTargetUpdateState();
    }

    @Autowired
    public GatewayManager(
            GatewayGeneralConfiguration generalConfiguration, CyclicReadExecutor cyclicReadExecutor,
            ConnectionManager connectionManager, ApplicationEventPublisher eventPublisher,
            InventoryRepository inventoryRepository, AlarmRepository alarmRepository, DataStore dataStore,
            TaskScheduler scheduler, AddressSpaceCleaner addressSpaceCleaner,
            ValueMapRepository valueMapRepository,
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
