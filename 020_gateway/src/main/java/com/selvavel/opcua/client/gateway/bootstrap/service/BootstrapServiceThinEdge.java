/*
 * Bootstraps the gateway in thin-edge mode, active only when gateway.thinEdge.enabled is true. It
 * publishes a JWTAvailableEvent when started instead of polling for credentials. It creates the
 * gateway device as a child of the thin-edge device, which it finds by its configured external ID.
 * Errors reported through ErrorListener end the process with status 0, and invalid credentials are
 * only logged before the base flow exits.
 */
package com.selvavel.opcua.client.gateway.bootstrap.service;

import com.selvavel.model.ID;
import com.selvavel.model.authentication.jwt.ErrorListener;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.bootstrap.model.JWTAvailableEvent;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.platform.factory.IdentityFactory;
import com.selvavel.opcua.client.gateway.platform.factory.ManagedObjectFactory;
import com.selvavel.opcua.client.gateway.platform.repository.IdentityRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.option.SystemOptionApi;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@DependsOn("platformFactoryThinEdge")
@ConditionalOnProperty(value = "gateway.thinEdge.enabled", havingValue = "true", matchIfMissing = false)
public class BootstrapServiceThinEdge extends BootstrapService implements ErrorListener {

    @Value("${gateway.thinEdge.mqttServerURL}")
    private String mqttServerUrl;

    /**
     * External ID of the thin-edge device; createDevice resolves it to find the parent managed
     * object.
     */
    @Value("${gateway.thinEdge.deviceId}")
    private String thinEdgeDeviceId;

    @Autowired
    public BootstrapServiceThinEdge(final ServerMonitoringMBean mbean,
                                    final GatewayGeneralConfiguration configuration,
                                    final ApplicationEventPublisher eventPublisher,
                                    final IdentityRepository identityRepository,
                                    final InventoryRepository inventoryRepository,
                                    final SystemOptionApi systemOptionApi) {
        super(mbean, configuration, eventPublisher, identityRepository, inventoryRepository, systemOptionApi);
    }


    /**
     * Every error code is handled the same way: log the message and end the process with exit
     * status 0.
     */
    @Override
    public void onError(ErrorCode errorCode, String errorMessage) {
        log.error(errorMessage);
        System.exit(0);
    }

    /**
     * Called by BootstrapServiceThinEdgeStarter on context refresh; publishing the event is this
     * method's whole effect.
     */
    public void startJWTProvider() {
        log.info("start JWT provider...");
        eventPublisher.publishEvent(new JWTAvailableEvent());
    }

    /**
     * There is no local cache to clear here; the base flow still exits with status 1 after this
     * hook returns.
     */
    @Override
    protected void onInvalidCredentials() {
        log.warn("Invalid device credentials detected!");
    }

    @Override
    protected ManagedObjectRepresentation createDevice(ID deviceId) {
        GId thinEdgeId;
        final Optional<ExternalIDRepresentation> externalIDRepresentationThinEdge =
                identityRepository.get(IdentityFactory.createID(thinEdgeDeviceId));

        // System.exit does not return normally, so the get below only runs when the thin-edge
        // device was found.
        if (externalIDRepresentationThinEdge.isEmpty()) {
            log.error("ThinEdge managed object not found! Shutting down gateway ...");
            System.exit(1);
        }

        thinEdgeId = externalIDRepresentationThinEdge.get().getManagedObject().getId();
        log.debug("ThinEdge manged object found: " + thinEdgeId);

        // create device managed object
        ManagedObjectRepresentation deviceMO = inventoryRepository
                .createChildDevice(ManagedObjectFactory.create(configuration.getGatewayName()), thinEdgeId);

        log.info("Device created with ID: {}", deviceMO.getId().getValue());
        // This mapping lets the base lookup find the existing child on later bootstraps rather
        // than creating another one.
        identityRepository.create(deviceId, deviceMO.getId());

        return deviceMO;
    }
}
