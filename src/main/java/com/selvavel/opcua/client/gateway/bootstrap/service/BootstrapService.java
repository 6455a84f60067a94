/*
 * Holds the bootstrap flow shared by the stand-alone and thin-edge variants. When a
 * PlatformConnectionReadyEvent arrives, it logs the platform version and looks up the gateway
 * device by an external ID built from the gateway identifier, retrying on failure. If the lookup
 * finds nothing, it asks the subclass to create the device; if the lookup finds one, it loads the
 * device and checks that the connected user owns it. It then publishes a BootstrapReadyEvent with
 * the device. A 401 found anywhere in a failure's cause chain triggers the subclass hook
 * onInvalidCredentials and exits the process.
 */
package com.selvavel.opcua.client.gateway.bootstrap.service;

import com.selvavel.model.ID;
import com.selvavel.model.option.OptionPK;
import com.selvavel.opcua.client.gateway.bootstrap.model.BootstrapReadyEvent;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.platform.factory.IdentityFactory;
import com.selvavel.opcua.client.gateway.platform.model.PlatformConnectionReadyEvent;
import com.selvavel.opcua.client.gateway.platform.repository.IdentityRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.option.SystemOptionApi;

import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Service
public abstract class BootstrapService {

    private static final Logger log = LoggerFactory.getLogger(BootstrapService.class);

    protected final ServerMonitoringMBean mbean;
    protected final GatewayGeneralConfiguration configuration;
    protected final ApplicationEventPublisher eventPublisher;
    protected final IdentityRepository identityRepository;
    protected final InventoryRepository inventoryRepository;
    protected final SystemOptionApi systemOptionApi;

    public void afterPropertiesSet() {
        // Logs the runtime subclass name, so the log shows which variant is active.
        log.info("Bootstrapping with " + this.getClass().getSimpleName() +" is starting ...");
        this.mbean.setGatewayStarted(true);
    }

    /**
     * Finds the gateway device by its external ID, creating it if absent, and publishes
     * BootstrapReadyEvent. Lookup failures are retried every 5 seconds in a loop, until the
     * lookup succeeds or credentials are found invalid.
     */
    @EventListener
    public void createDeviceIfNotExist(PlatformConnectionReadyEvent platformConnectionReadyEvent) throws InterruptedException {
        log.info("Platform connection is ready, creating device if it's not there");
        printPlatformVersion();

        // This ID is handed to createDevice for the identity entry; the lookup below builds an
        // equal ID from the same identifier.
        final ID deviceId = IdentityFactory.createID(configuration.getGatewayIdentifier());
        Optional<ExternalIDRepresentation> existingIdentity;
        final ManagedObjectRepresentation deviceMO;

        while (true) {
            // Any Throwable is caught, so every failure other than a 401 is retried and the
            // listener's thread stays in this loop until the lookup succeeds.
            try {
                existingIdentity = identityRepository.get(IdentityFactory.createID(configuration.getGatewayIdentifier()));
                break;
            } catch (Throwable e) {
                // A 401 will not clear up on retry, so the subclass hook runs and the process
                // exits with status 1.
                if (detectInvalidCredentials(e)) {
                         this.onInvalidCredentials();
                         System.exit(1);
                }

                log.error("Unable to get gateway identity, reason: {}, will try again in 5 seconds", e.getMessage());
                if (log.isDebugEnabled()) {
                    log.debug("Details: ", e);
                }
                // An interrupt during this sleep leaves the method through its throws clause.
                Thread.sleep(5000);
            }
        }

        if (!existingIdentity.isPresent()) {
           deviceMO = createDevice(deviceId);

        } else {
            deviceMO = inventoryRepository.get(existingIdentity.get().getManagedObject().getId());
            // A device owned by another user, or with no owner, fails this check and ends the
            // process with status 1.
            if (!platformConnectionReadyEvent.getUserName().equals(deviceMO.getOwner())) {
                log.error("Current gateway device managed object is owned by another user ({}) , please change it to [{}]. \n Shutting down platform...",
                        deviceMO.getOwner(), platformConnectionReadyEvent.getUserName());
                System.exit(1);
            }
        }

        // Published for both the newly created device and the existing one.
        eventPublisher.publishEvent(new BootstrapReadyEvent(deviceMO));
    }

    /**
     * Best-effort: any failure reading the system version option is swallowed, so bootstrap
     * continues.
     */
    private void printPlatformVersion() {
        try {
            log.info("Platform version: {}", systemOptionApi.getOption(new OptionPK("system", "version")).getValue());
        } catch (Throwable ex) {
            // ignore the exception
        }
    }

    /**
     * The throwable itself and then its causes are checked. The walk ends at the first throwable
     * with no cause.
     */
    private boolean detectInvalidCredentials(Throwable e) {
        // The loop below only inspects causes, so the thrown object itself is checked first. For
        // example, an SDKException with status 500 caused by one with status 401 fails this check
        // but returns true at the first loop step.
        if (e instanceof SDKException && ((SDKException) e).getHttpStatus() == 401) {
            return true;
        }
        Throwable t = e;
        while (!Objects.isNull(t.getCause())) {
            if (t.getCause() instanceof SDKException) {
                SDKException sdkException = ((SDKException) t.getCause());
                if (sdkException.getHttpStatus() == 401) {
                    return true;
                }
            }
            t = t.getCause();
        }
        return false;
    }

    /**
     * Runs just before the process exits on a 401.
     */
    protected abstract void onInvalidCredentials();

    /**
     * Must return the created managed object with its ID set, since the base publishes it in
     * BootstrapReadyEvent.
     */
    protected abstract ManagedObjectRepresentation createDevice(ID deviceId);

    public BootstrapService(final ServerMonitoringMBean mbean,
                            final GatewayGeneralConfiguration configuration,
                            final ApplicationEventPublisher eventPublisher,
                            final IdentityRepository identityRepository,
                            final InventoryRepository inventoryRepository,
                            final SystemOptionApi systemOptionApi) {

        this.mbean = mbean;
        this.configuration = configuration;
        this.eventPublisher = eventPublisher;
        this.identityRepository = identityRepository;
        this.inventoryRepository = inventoryRepository;
        this.systemOptionApi = systemOptionApi;
    }
}
