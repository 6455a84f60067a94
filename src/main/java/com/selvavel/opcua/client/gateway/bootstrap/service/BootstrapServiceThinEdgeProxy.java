/*
 * Bootstrap variant active under PlatformThinEdgeProxyCondition. Like the JWT thin-edge variant,
 * it only logs invalid credentials. It creates the gateway device as a child of the thin-edge.io
 * device found by its external id, and ends the JVM if that device is missing. It has no error
 * listener and publishes no events.
 */
package com.selvavel.opcua.client.gateway.bootstrap.service;

import com.selvavel.model.ID;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.platform.configuration.condition.PlatformThinEdgeProxyCondition;
import com.selvavel.opcua.client.gateway.platform.factory.IdentityFactory;
import com.selvavel.opcua.client.gateway.platform.factory.ManagedObjectFactory;
import com.selvavel.opcua.client.gateway.platform.repository.IdentityRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.option.SystemOptionApi;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(PlatformThinEdgeProxyCondition.class)
public class BootstrapServiceThinEdgeProxy extends BootstrapService implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(BootstrapServiceThinEdgeProxy.class);

    /**
     * Injected from gateway.thinEdge.deviceId and read on each createDevice call, so
     * setThinEdgeDeviceId changes later lookups.
     */
    @Value("${gateway.thinEdge.deviceId}")
    private String thinEdgeDeviceId;

    public BootstrapServiceThinEdgeProxy(ServerMonitoringMBean mbean,
                                         GatewayGeneralConfiguration configuration,
                                         ApplicationEventPublisher eventPublisher,
                                         IdentityRepository identityRepository,
                                         InventoryRepository inventoryRepository,
                                         SystemOptionApi systemOptionApi) {
        super(mbean, configuration, eventPublisher, identityRepository, inventoryRepository, systemOptionApi);
    }

    /**
     * Only logs a warning.
     */
    @Override
    protected void onInvalidCredentials() {
        // Nothing is cleared or retried here; only a warning is logged.
        log.warn("Invalid device credentials detected!");
    }

    /**
     * Create device as child of thin-edge.io device
     * @param identity unique identity
     */
    @Override
    protected ManagedObjectRepresentation createDevice(ID identity) {
        // Resolves the thin-edge device's external id to its managed object, the parent for the
        // gateway device.
        Optional<ExternalIDRepresentation> externalIDRepresentationThinEdge = identityRepository.get(IdentityFactory.createID(thinEdgeDeviceId));

        // Without the parent device the gateway stops with exit status 1.
        if(externalIDRepresentationThinEdge.isEmpty()) {
            log.error("ThinEdge managed object not found! Shutting down gateway ...");
            System.exit(1);
        }

        GId thinEdgeId = externalIDRepresentationThinEdge.get().getManagedObject().getId();
        log.debug("ThinEdge managed object found: {}", thinEdgeId);

        // Creates a managed object named after the gateway, directly under the thin-edge device
        // id.
        ManagedObjectRepresentation deviceMO = inventoryRepository.createChildDevice(ManagedObjectFactory.create(configuration.getGatewayName()),thinEdgeId);
        log.info("Device created with ID: {}", deviceMO.getId().getValue());

        // The identity can only be linked once the new device id exists.
        identityRepository.create(identity,deviceMO.getId());

        return deviceMO;
    }

    /**
     * Overrides the injected external id; this affects only createDevice calls made afterwards.
     */
    public void setThinEdgeDeviceId(String thinEdgeDeviceId) {
        this.thinEdgeDeviceId = thinEdgeDeviceId;
    }
}
