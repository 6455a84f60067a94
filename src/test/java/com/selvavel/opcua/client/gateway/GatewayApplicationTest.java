package com.selvavel.opcua.client.gateway;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * The program's Spring context comes up from GatewayApplication with the built classes.
 */
@SpringBootTest(classes = GatewayApplication.class, properties = "commandline.enabled=false")
class GatewayApplicationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextStarts() {
        assertNotNull(context.getBean(GatewayApplication.class));
    }
}
