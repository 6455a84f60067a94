/*
 * Brings the gateway up on the platform in two stages. From startup, a repeating task looks for
 * device credentials, first in the local data store and otherwise by polling the bootstrap
 * platform, and publishes a CredentialsAvailableEvent once it has some. When a
 * PlatformConnectionReadyEvent arrives, the gateway's external ID is looked up. The device managed
 * object is then created and registered if it is missing, or checked for ownership if it exists,
 * and a BootstrapReadyEvent carries it onward. Credentials rejected with HTTP 401 are wiped from
 * the store and the process exits, so the next start has to bootstrap again.
 */
package com.selvavel.opcua.client.gateway.bootstrap.service;

import com.selvavel.model.ID;
import com.selvavel.model.option.OptionPK;
import com.selvavel.opcua.client.gateway.bootstrap.model.BootstrapReadyEvent;
import com.selvavel.opcua.client.gateway.bootstrap.model.CredentialsAvailableEvent;
import com.selvavel.opcua.client.gateway.bootstrap.model.DeviceCredentials;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.datastore.DataStore;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformProvider;
import com.selvavel.opcua.client.gateway.platform.factory.IdentityFactory;
import com.selvavel.opcua.client.gateway.platform.factory.ManagedObjectFactory;
import com.selvavel.opcua.client.gateway.platform.model.PlatformConnectionReadyEvent;
import com.selvavel.opcua.client.gateway.platform.repository.IdentityRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.devicebootstrap.DeviceCredentialsRepresentation;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.option.SystemOptionApi;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Service
public class BootstrapService implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(BootstrapService.class);
    /**
     * Single data-store key shared by three steps: the poll stores credentials under it, later
     * poll runs read them back, and a 401 during the identity lookup removes them.
     */
    private static final String DEVICE_CREDENTIALS_KEY = "deviceCredentials";

    private final GatewayGeneralConfiguration configuration;
    private final TaskScheduler scheduler;
    private final PlatformProvider platformProvider;
    private final ApplicationEventPublisher eventPublisher;
    private final IdentityRepository identityRepository;
    private final InventoryRepository inventoryRepository;
    private final DataStore dbStore;
    private final ServerMonitoringMBean mbean;
    private final SystemOptionApi systemOptionApi;

    /**
     * Runs once Spring has injected the constructor arguments. It marks the gateway as started for
     * JMX monitoring and starts the credentials poll, so polling begins before any platform
     * connection exists.
     */
    @Override
    public void afterPropertiesSet() {
        mbean.setGatewayStarted(true);
        scheduleDeviceCredentialsPoll();
    }

    /**
     * Handles each platform-ready event and is also re-invoked by the scheduler after a failed
     * lookup. It ends by publishing BootstrapReadyEvent unless it exits the process or hands off
     * to a retry.
     */
    @EventListener
    public void createDeviceIfNotExist(PlatformConnectionReadyEvent platformConnectionReadyEvent) throws InterruptedException {
        log.info("Platform connection is ready, creating device if it's not there");
        printPlatformVersion();

        ID deviceId = IdentityFactory.createID(configuration.getGatewayIdentifier());
        Optional<ExternalIDRepresentation> existingIdentity;

        try {
            existingIdentity = identityRepository.get(IdentityFactory.createID(configuration.getGatewayIdentifier()));
        } catch (Throwable e) {
            // A 401 anywhere in the cause chain means the stored credentials are no longer
            // accepted. Retrying would fail on every attempt, so the cache is cleared and the
            // process stops instead.
            if (detectInvalidCredentials(e)) {
                log.error("Invalid device credentials detected! Removing local cached credentials...");
                dbStore.remove(DEVICE_CREDENTIALS_KEY);
                log.info("Local credentials removed! Please bootstrap the device agent again. \n Shutting down platform...");
                System.exit(0);
            }
            // Any other failure is retried every 5 seconds by scheduling this method again with the
            // same event, with no retry limit.
            log.error("Unable to get gateway identity, reason: {}, will try again in 5 seconds", e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Details: ", e);
            }
            scheduler.schedule(() -> {
                try {
                    createDeviceIfNotExist(platformConnectionReadyEvent);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }, new Date(System.currentTimeMillis() + 5000));
            return;
        }

        ManagedObjectRepresentation deviceMO;
        // For a new gateway the managed object must be created first, because the external ID
        // registration on the next lines needs its generated ID.
        if (!existingIdentity.isPresent()) {
            deviceMO = inventoryRepository.create(ManagedObjectFactory.create(configuration.getGatewayName()));
            log.info("Device created with ID: {}", deviceMO.getId().getValue());
            identityRepository.create(deviceId, deviceMO.getId());
        } else {
            // For a known gateway the identity only points at the managed object, so the full
            // object is loaded from the inventory to read its owner.
            deviceMO = inventoryRepository.get(existingIdentity.get().getManagedObject().getId());

            // The device must belong to the user this connection authenticated as, otherwise the
            // gateway stops. A device with a null owner also fails this check and leads to the
            // exit.
            if (!platformConnectionReadyEvent.getUserName().equals(deviceMO.getOwner())) {
                log.error("Current gateway device managed object is owned by another user ({}) , please change it to [{}]. \n Shutting down platform...",
                        deviceMO.getOwner(), platformConnectionReadyEvent.getUserName());
                System.exit(0);
            }
        }

        // Reached with a device object from either branch, whether it was just created or loaded
        // and checked.
        eventPublisher.publishEvent(new BootstrapReadyEvent(deviceMO));
    }

    /**
     * Logs the platform's system version option. Any Throwable from the lookup is swallowed, so
     * the version lookup never blocks device creation.
     */
    private void printPlatformVersion() {
        try {
            log.info("Platform version: {}", systemOptionApi.getOption(new OptionPK("system", "version")).getValue());
        } catch (Throwable ex) {
            //ignore
        }
    }

    /**
     * Walks the cause chain below e, not e itself, and returns true at the first SDKException with
     * HTTP status 401. Example: a RuntimeException caused by an IOException caused by
     * SDKException(401) gives true, and a chain with no SDKException gives false.
     */
    private boolean detectInvalidCredentials(final Throwable e) {
        Throwable cause = e;
        while(!Objects.isNull(cause.getCause())) {
            if (cause.getCause() instanceof SDKException) {
                SDKException sdkException = (SDKException)cause.getCause();
                if (sdkException.getHttpStatus() == 401) {
                    return true;
                }
            }
            cause = cause.getCause();
        }

        return false;
    }

    /**
     * Repeats with bootstrapDelay milliseconds between runs and never cancels itself. Once the
     * platform provider reports credentials, each run returns at once.
     */
    private void scheduleDeviceCredentialsPoll() {
        scheduler.scheduleWithFixedDelay(() -> {
            if (platformProvider.isCredentialsAvailable()) {
                return;
            }

            log.info("Polling device credentials...");
            Optional<DeviceCredentials> credentialsOptional = dbStore.get(DEVICE_CREDENTIALS_KEY);
            DeviceCredentials deviceCredentials;
            // Stored credentials are reused unless gateway.bootstrap.force is set. Forcing skips
            // them and requests fresh ones from the server, which then overwrite the stored entry.
            if (credentialsOptional.isPresent() && !configuration.isForcedBootstrap()) {
                log.info("Credentials available locally, take it.");
                deviceCredentials = credentialsOptional.get();
            } else {
                log.info("Credentials is not available locally or bootstrap is forced, polling from server..");
                deviceCredentials = pollDeviceCredentials();
            }

            // Null means the server answered 404 and has issued no credentials yet, so the next
            // run tries again. While the provider still reports no credentials, each successful
            // run publishes the event again.
            if (!Objects.isNull(deviceCredentials)) {
                log.info("Obtained device credentials");
                eventPublisher.publishEvent(new CredentialsAvailableEvent(deviceCredentials));
            }
        }, configuration.getBootstrapConfig().getBootstrapDelay());
    }

    /**
     * Asks the bootstrap platform for credentials for the gateway identifier and persists them
     * before returning, so a restart can reuse them without polling. Returns null on 404, which
     * the caller treats as "not yet"; any other SDKException propagates to the scheduled task.
     */
    private DeviceCredentials pollDeviceCredentials() {
        DeviceCredentials deviceCredentials = null;
        try {
            DeviceCredentialsRepresentation newDeviceCredentials = platformProvider.getBootstrapPlatform().getDeviceCredentialsApi().pollCredentials(configuration.getGatewayIdentifier());

            deviceCredentials = new DeviceCredentials(newDeviceCredentials.getTenantId(), newDeviceCredentials.getUsername(), newDeviceCredentials.getPassword());
            dbStore.store(DEVICE_CREDENTIALS_KEY, deviceCredentials);
        } catch (SDKException e) {
            if (e.getHttpStatus() == 404) {
                log.warn("There is no newDeviceRequest or deviceRequest has not been accepted for device id {}. Please register device manually under Device Management UI", configuration.getGatewayIdentifier());
            } else {
                throw e;
            }
        }
        return deviceCredentials;
    }

    /**
     * Constructor injection of every collaborator. afterPropertiesSet, and with it the poll, runs
     * only after this.
     */
    @Autowired
    public BootstrapService(GatewayGeneralConfiguration configuration, TaskScheduler scheduler, PlatformProvider platformProvider, ApplicationEventPublisher eventPublisher, IdentityRepository identityRepository, InventoryRepository inventoryRepository, DataStore dbStore, ServerMonitoringMBean mbean, SystemOptionApi systemOptionApi) {
        this.configuration = configuration;
        this.scheduler = scheduler;
        this.platformProvider = platformProvider;
        this.eventPublisher = eventPublisher;
        this.identityRepository = identityRepository;
        this.inventoryRepository = inventoryRepository;
        this.dbStore = dbStore;
        this.mbean = mbean;
        this.systemOptionApi = systemOptionApi;
    }
}
