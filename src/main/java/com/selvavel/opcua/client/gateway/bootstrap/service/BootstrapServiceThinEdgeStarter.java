package com.selvavel.opcua.client.gateway.bootstrap.service;

import com.selvavel.opcua.client.gateway.platform.configuration.condition.PlatformThinEdgeJWTCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Triggers start up of the JWT provider after the Spring context has been refreshed
 */
@Service
@Conditional(PlatformThinEdgeJWTCondition.class)
public class BootstrapServiceThinEdgeStarter {

    private static final Logger log = LoggerFactory.getLogger(BootstrapServiceThinEdgeStarter.class);
    private final BootstrapServiceThinEdge bootstrapServiceThinEdge;

    /**
     * Trigger start of the JWT provider. It runs apart from the thread that refreshes the context:
     * a System.exit there (the MQTT connection fails) would wait for the context to close, which
     * waits for that refresh to end.
     */
    @Async
    @EventListener
    public void onContextRefresh(ContextRefreshedEvent contextRefreshedEvent){
        // ContextRefreshedEvent fires on every context refresh, including refreshes of child
        // contexts, and each one publishes another JWTAvailableEvent.
        bootstrapServiceThinEdge.startJWTProvider();
    }

    /**
     * Both beans share the same condition, so the starter exists only when its thin-edge service
     * does.
     */
    @Autowired
    public BootstrapServiceThinEdgeStarter(BootstrapServiceThinEdge bootstrapServiceThinEdge) {
        this.bootstrapServiceThinEdge = bootstrapServiceThinEdge;
    }
}
