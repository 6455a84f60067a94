/*
 * Bootstrap variant active under PlatformThinEdgeJWTCondition. It also acts as an error listener
 * that ends the JVM on any reported error. On request it publishes a JWTAvailableEvent. When the
 * parent asks for a device, it finds the thin-edge.io device by its external id, creates the
 * gateway as that device's child, and links the given identity to it. A missing thin-edge device
 * stops the process.
 */
package com.selvavel.opcua.client.gateway.bootstrap.service;

import com.selvavel.model.ID;
import com.selvavel.model.authentication.jwt.ErrorListener;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.bootstrap.model.JWTAvailableEvent;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.platform.configuration.condition.PlatformThinEdgeJWTCondition;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Service;

/**
 * Created after the platformFactoryThinEdge bean, and only when the JWT thin-edge condition
 * matches, so it never coexists with the proxy variant unless both conditions hold.
 */
@Service
@DependsOn("platformFactoryThinEdge")
@Conditional(PlatformThinEdgeJWTCondition.class)
public class BootstrapServiceThinEdge extends BootstrapService implements InitializingBean, ErrorListener {

    private static final Logger log = LoggerFactory.getLogger(BootstrapServiceThinEdge.class);

    @Value("${gateway.thinEdge.mqttServerURL}")
    private String mqttServerUrl;

    /**
     * External id of the thin-edge.io device; createDevice looks it up on each call to find the
     * parent for the gateway device.
     */
    @Value("${gateway.thinEdge.deviceId}")
    private String thinEdgeDeviceId;



    @Autowired
    public BootstrapServiceThinEdge(
            ServerMonitoringMBean mbean,
            GatewayGeneralConfiguration configuration,
            ApplicationEventPublisher eventPublisher,
            IdentityRepository identityRepository,
            InventoryRepository inventoryRepository,
            SystemOptionApi systemOptionApi) {
        super(mbean, configuration, eventPublisher, identityRepository, inventoryRepository, systemOptionApi);
    }

    /** If the client reports an error, log it and shut down the application  */
    @Override
    public void onError(ErrorCode errorCode, String errorMessage) {
        log.error(errorMessage);
        // Every reported error code ends the JVM with a non-zero exit status.
        System.exit(1);
    }

    /**
     * Start the JWT provider by publishing a JWTAvailableEvent.
     * Called from BootstrapServiceThinEdgeStarter#onContextRefresh once the Spring context has been refreshed.
     */
    public void startJWTProvider() {
        // The event carries no data; only its type tells listeners to start.
        log.info("start JWT provider...");
        eventPublisher.publishEvent(new JWTAvailableEvent());
    }

    /**
     * Only logs a warning.
     */
    @Override
    protected void onInvalidCredentials() {
        // Unlike the standalone variant, no stored credentials are cleared here.
        log.warn("Invalid device credentials detected!");
    }

    /**
     * Create device as child of thin-edge.io device
     * @param identity unique identity
     */
    @Override
    protected ManagedObjectRepresentation createDevice(ID identity) {
        // The thin-edge device must already be registered under this external id, or the gateway
        // cannot be placed beneath it.
        Optional<ExternalIDRepresentation> externalIDRepresentationThinEdge = identityRepository.get(IdentityFactory.createID(thinEdgeDeviceId));

        // An unknown thin-edge device ends the JVM with status 1 instead of creating a parentless
        // device.
        if(externalIDRepresentationThinEdge.isEmpty()) {
            log.error("ThinEdge managed object not found! Shutting down gateway ...");
            System.exit(1);
        }

        GId thinEdgeId = externalIDRepresentationThinEdge.get().getManagedObject().getId();
        log.debug("ThinEdge manged object found: " + thinEdgeId);

        // The new managed object is named after the gateway and created directly as a child of the
        // thin-edge device.
        ManagedObjectRepresentation deviceMO= inventoryRepository.createChildDevice(ManagedObjectFactory.create(configuration.getGatewayName()),thinEdgeId);
        log.info("Device created with ID: {}", deviceMO.getId().getValue());

        // Links the caller's identity to the new device id, which exists only after the create
        // call above.
        identityRepository.create(identity,deviceMO.getId());

        return deviceMO;
    }
}
