package com.selvavel.opcua.client.gateway;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.selvavel.opcua.client.gateway.support.GatewayTest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * The program's Spring context comes up from GatewayApplication with the built classes.
 */
class GatewayApplicationTest extends GatewayTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextStarts() {
        assertNotNull(context.getBean(GatewayManager.class));
    }
}
