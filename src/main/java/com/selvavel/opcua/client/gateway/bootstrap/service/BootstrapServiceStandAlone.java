/*
 * Bootstrap variant active under PlatformStandaloneCondition and created after the
 * platformFactoryStandard and platformFactoryBootstrap beans. After initialization it schedules a
 * repeating task. While the platform is not configured, that task takes device credentials from
 * the local database or polls them from the bootstrap platform, then publishes them as a
 * CredentialsAvailableEvent. Its hooks clear the cached credentials when they are reported
 * invalid, and create the gateway device as a top-level managed object linked to its identity.
 */
package com.selvavel.opcua.client.gateway.bootstrap.service;

import com.selvavel.model.ID;
import com.selvavel.opcua.client.gateway.bootstrap.model.CredentialsAvailableEvent;
import com.selvavel.opcua.client.gateway.bootstrap.model.DeviceCredentials;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.datastore.GatewayLocalDatabase;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformFactoryBootstrap;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformProvider;
import com.selvavel.opcua.client.gateway.platform.configuration.condition.PlatformStandaloneCondition;
import com.selvavel.opcua.client.gateway.platform.factory.ManagedObjectFactory;
import com.selvavel.opcua.client.gateway.platform.repository.IdentityRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.devicebootstrap.DeviceCredentialsRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.option.SystemOptionApi;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.DependsOn;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;

@Service
@DependsOn({"platformFactoryStandard","platformFactoryBootstrap"})
@Conditional(PlatformStandaloneCondition.class)
public class BootstrapServiceStandAlone extends BootstrapService implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(BootstrapServiceStandAlone.class);
    private final TaskScheduler scheduler;
    private final PlatformProvider platformProvider;
    // Holds the cached device credentials: written by each successful server poll, read at every
    // tick, and set to null on invalid credentials.
    private final GatewayLocalDatabase db;

    // Field-injected rather than passed to the constructor; setPlatformFactoryBootstrap can
    // replace it.
    @Autowired
    PlatformFactoryBootstrap platformFactoryBootstrap;

    public BootstrapServiceStandAlone(ServerMonitoringMBean mbean, GatewayGeneralConfiguration configuration, ApplicationEventPublisher eventPublisher, IdentityRepository identityRepository, InventoryRepository inventoryRepository, SystemOptionApi systemOptionApi, TaskScheduler scheduler, PlatformProvider platformProvider, GatewayLocalDatabase db) {
        super(mbean, configuration, eventPublisher, identityRepository, inventoryRepository, systemOptionApi);
        this.scheduler = scheduler;
        this.platformProvider = platformProvider;
        this.db = db;
    }

    @Override
    public void afterPropertiesSet() {
        // The parent's setup finishes before the poll is scheduled, so no tick can run ahead of
        // it.
        super.afterPropertiesSet();
        scheduleDeviceCredentialsPoll();
    }

    /**
     * Triggered from base class parent when system's status shows "invalid credentials" to platform.
     * In case of a device bootstrap, remove the credential details from local database to allow next bootstrap.
     * Note, it will not delete, update or clear any platform-related information from the platform.
     */
    @Override
    protected void onInvalidCredentials() {
        // Bootstrap credentials are invalid.
        log.error("Invalid device credentials detected! Removing local cached credentials...");
        // With the cache null, the next tick that gets past the configured check polls the
        // bootstrap platform for fresh credentials.
        db.setCredentials(null);
        log.info("Local credentials removed! Please bootstrap the device agent again. \n Shutting down platform...");
    }

    @Override
    protected ManagedObjectRepresentation createDevice(final ID identity) {
        // The managed object must exist first, because its generated id is what the identity is
        // linked to below.
        final ManagedObjectRepresentation deviceMO = inventoryRepository.create(ManagedObjectFactory.create(configuration.getGatewayName()));
        log.info("Device created with ID: {}", deviceMO.getId().getValue());
        identityRepository.create(identity, deviceMO.getId());
        return deviceMO;
    }

    private void scheduleDeviceCredentialsPoll() {
        // Fixed delay counts from the end of one run to the start of the next, so slow polls never
        // overlap. The delay comes from the bootstrap configuration and is in milliseconds for
        // this overload.
        scheduler.scheduleWithFixedDelay(() -> {
            if(platformProvider.isPlatformConfigured()) return;
            log.info("Polling device credentials...");
            DeviceCredentials deviceCredentials;
            Optional<DeviceCredentials> credentialsOptional = Optional.ofNullable(db.getCredentials());
            // Forced bootstrap ignores cached credentials and always asks the server; otherwise
            // cached credentials win and no request is sent.
            if(credentialsOptional.isPresent() && !configuration.isForcedBootstrap()){
                log.info("Credentials available locally, take it.");
                deviceCredentials = credentialsOptional.get();
            }else{
                log.info("Credentials is not available locally or bootstrap is forced, polling from server..");
                deviceCredentials = pollDeviceCredentials();
            }
            // A null result, when no request has been accepted yet, publishes nothing; the next
            // tick retries after the delay.
            if (!Objects.isNull(deviceCredentials)) {
                log.info("Obtained device credentials");
                // The event is published on every tick that obtains credentials, cached or polled,
                // until the platform reports configured.
                eventPublisher.publishEvent(new CredentialsAvailableEvent(deviceCredentials));
            }
        }, configuration.getBootstrapConfig().getBootstrapDelay().longValue());
    }

    // Asks the bootstrap platform for credentials under the gateway identifier and caches them
    // before returning, so later ticks use the cache unless bootstrap is forced; returns null on a
    // 404.
    private DeviceCredentials pollDeviceCredentials() {
        DeviceCredentials deviceCredentials = null;
        try {
            DeviceCredentialsRepresentation newDeviceCredentials = platformFactoryBootstrap.getBootstrapPlatform().getDeviceCredentialsApi().
                    pollCredentials(configuration.getGatewayIdentifier());
            deviceCredentials = new DeviceCredentials(newDeviceCredentials.getTenantId(), newDeviceCredentials.getUsername(), newDeviceCredentials.getPassword());
            db.setCredentials(deviceCredentials);
        } catch (SDKException e) {
            // A 404 means no accepted device request exists yet, so a warning is logged and null
            // returned so polling goes on; any other status is rethrown.
            if (e.getHttpStatus() == 404) {
                log.warn("There is no newDeviceRequest or deviceRequest has not been accepted for device id {}. Please register device manually under Device Management UI",
                        configuration.getGatewayIdentifier());
            } else {
                throw e;
            }
        }
        return deviceCredentials;
    }

    // Package-private, so only code in this package can swap the bootstrap factory that
    // pollDeviceCredentials uses.
    void setPlatformFactoryBootstrap(PlatformFactoryBootstrap platformFactoryBootstrap) {
        this.platformFactoryBootstrap = platformFactoryBootstrap;
    }
}
