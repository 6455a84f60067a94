/*
 * Starts the thin-edge JWT flow by calling startJWTProvider on each ContextRefreshedEvent, so the
 * JWTAvailableEvent is published only after the application context has been refreshed. It is
 * active under the same property condition as BootstrapServiceThinEdge, which it depends on. If
 * the context is refreshed more than once, the event is published again each time.
 */
package com.selvavel.opcua.client.gateway.bootstrap.service;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@ConditionalOnProperty(value = "gateway.thinEdge.enabled", havingValue = "true", matchIfMissing = false)
public class BootstrapServiceThinEdgeStarter {

    private final BootstrapServiceThinEdge bootstrapServiceThinEdge;

    @EventListener
    public void onContextRefresh(ContextRefreshedEvent contextRefreshedEvent) {
        bootstrapServiceThinEdge.startJWTProvider();
    }

    @Autowired
    public BootstrapServiceThinEdgeStarter(BootstrapServiceThinEdge bootstrapServiceThinEdge) {
        this.bootstrapServiceThinEdge = bootstrapServiceThinEdge;
    }
}
