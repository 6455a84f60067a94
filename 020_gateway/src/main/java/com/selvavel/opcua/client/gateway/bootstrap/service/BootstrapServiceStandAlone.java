/*
 * Bootstraps the gateway outside thin-edge mode, active when gateway.thinEdge.enabled is false or
 * missing. Startup schedules a repeating task with a fixed delay. Until the platform provider
 * reports credentials, each run takes them from the local DataStore cache, or, when none are
 * cached or bootstrap is forced, polls them from the bootstrap platform and caches the result.
 * Each run that obtains credentials publishes a CredentialsAvailableEvent. The same cache key is
 * cleared when the shared bootstrap flow detects invalid credentials, and devices are created as
 * top-level managed objects.
 */
package com.selvavel.opcua.client.gateway.bootstrap.service;

import com.selvavel.model.ID;
import com.selvavel.opcua.client.gateway.bootstrap.model.CredentialsAvailableEvent;
import com.selvavel.opcua.client.gateway.bootstrap.model.DeviceCredentials;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.datastore.DataStore;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformFactoryBootstrap;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformProvider;
import com.selvavel.opcua.client.gateway.platform.factory.ManagedObjectFactory;
import com.selvavel.opcua.client.gateway.platform.repository.IdentityRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.devicebootstrap.DeviceCredentialsRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.option.SystemOptionApi;

import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

/**
 * The DependsOn ensures the bootstrap platform factory bean exists before this service, because
 * the scheduled poll reaches it through platformFactoryBootstrap.
 */
@Slf4j
@Service
@DependsOn({"platformFactoryStandard", "platformFactoryBootstrap"})
@ConditionalOnProperty(value = "gateway.thinEdge.enabled", havingValue = "false", matchIfMissing = true)
public class BootstrapServiceStandAlone extends BootstrapService {

    // Key for the cached DeviceCredentials: read on each poll run, written after a successful
    // remote poll, and removed on invalid credentials.
    public static final String DEVICE_CREDENTIALS_KEY = "deviceCredentials";
    private final TaskScheduler scheduler;
    private final PlatformProvider platformProvider;
    private final DataStore dbStore;

    // Field-injected rather than passed to the constructor; the setter at the end of the class can
    // replace it.
    @Autowired
    PlatformFactoryBootstrap platformFactoryBootstrap;

    public BootstrapServiceStandAlone(final ServerMonitoringMBean mbean,
                                      final GatewayGeneralConfiguration configuration,
                                      final ApplicationEventPublisher eventPublisher,
                                      final IdentityRepository identityRepository,
                                      final InventoryRepository inventoryRepository,
                                      final SystemOptionApi systemOptionApi,
                                      final TaskScheduler scheduler,
                                      final PlatformProvider platformProvider,
                                      final DataStore dbStore) {
        super(mbean, configuration, eventPublisher, identityRepository, inventoryRepository, systemOptionApi);

        this.scheduler = scheduler;
        this.platformProvider = platformProvider;
        this.dbStore = dbStore;
    }

    // The base step runs first, so the gateway is flagged as started on the monitoring bean before
    // the poll is scheduled.
    @Override
    public void afterPropertiesSet() {
        super.afterPropertiesSet();
        scheduleDeviceCredentialsPoll();
    }

    // Clearing the cache stops the next start from reusing the rejected credentials; the base
    // caller exits the process with status 1 right after this hook.
    @Override
    protected void onInvalidCredentials() {
        log.error("Invalid device credentials detected! Removing local cached credentials...");
        this.dbStore.remove(DEVICE_CREDENTIALS_KEY);
        log.info("Local credentials removed! Please bootstrap the device agent again. \n Shutting down platform...");
    }

    // The managed object is created first because the identity entry needs its generated ID; the
    // external ID then lets later bootstraps find this device instead of creating it again.
    @Override
    protected ManagedObjectRepresentation createDevice(ID deviceId) {
        // create device managed object
        final ManagedObjectRepresentation deviceMO = inventoryRepository
                .create(ManagedObjectFactory.create(configuration.getGatewayName()));

        log.info("Device created with ID: {}", deviceMO.getId().getValue());
        // create device identity
        identityRepository.create(deviceId, deviceMO.getId());
        return deviceMO;
    }

    private void scheduleDeviceCredentialsPoll() {
        // The delay is measured from the end of one run to the start of the next. The task is
        // never cancelled: once credentials are available, every run returns at once.
        scheduler.scheduleWithFixedDelay(() -> {
            if (this.platformProvider.isCredentialsAvailable()) {
                return;
            }
            log.info("Polling device credentials...");
            final DeviceCredentials deviceCredentials;
            final Optional<DeviceCredentials> credentialsOptional = dbStore.get(DEVICE_CREDENTIALS_KEY);
            // Forced bootstrap ignores the cache, and a successful poll then overwrites the cached
            // entry.
            if (credentialsOptional.isPresent() && !configuration.isForcedBootstrap()) {
                log.info("Credentials available locally, take it.");
                deviceCredentials = credentialsOptional.get();
            } else {
                log.info("Credentials is not available locally or bootstrap is forced, polling from server..");
                deviceCredentials = pollDeviceCredentials();
            }
            // The value is null when the poll got a 404, so nothing is published and the next run
            // tries again.
            if (!Objects.isNull(deviceCredentials)) {
                log.info("Obtained device credentials");
                eventPublisher.publishEvent(new CredentialsAvailableEvent(deviceCredentials));
            }
        }, this.configuration.getBootstrapConfig().getBootstrapDelay());
    }

    // Asks the bootstrap platform's device credentials API, using the gateway identifier, and
    // copies tenant, username and password into a DeviceCredentials, which is cached before it is
    // returned. A 404 means no accepted device request yet, so it logs a warning and returns null.
    // Any other SDKException is rethrown to the scheduled task.
    private DeviceCredentials pollDeviceCredentials() {
        DeviceCredentials deviceCredentials = null;
        try {
            final DeviceCredentialsRepresentation newDeviceCredentials = this.platformFactoryBootstrap
                    .getBootstrapPlatform()
                    .getDeviceCredentialsApi()
                    .pollCredentials(configuration.getGatewayIdentifier());
            deviceCredentials = new DeviceCredentials(newDeviceCredentials.getTenantId(), newDeviceCredentials.getUsername(), newDeviceCredentials.getPassword());
            dbStore.store(DEVICE_CREDENTIALS_KEY, deviceCredentials);
        } catch (SDKException e) {
            if (e.getHttpStatus() == 404) {
                log.warn("There is no newDeviceRequest or deviceRequest has not been accepted for device id {}. " +
                        "Please register device manually under Device Management UI", configuration.getGatewayIdentifier());
            } else {
                throw e;
            }
        }
        return deviceCredentials;
    }

    // Package-private way to swap the bootstrap factory; the poll reads this field on every call,
    // so a swap takes effect on the next poll.
    void setPlatformFactoryBootstrap(PlatformFactoryBootstrap platformFactoryBootstrap) {
        this.platformFactoryBootstrap = platformFactoryBootstrap;
    }
}
