/*
 * Keeps the application running after startup by blocking the Spring Boot runner thread forever.
 * It is registered unless commandline.enabled is set to something other than true.
 */
package com.selvavel.opcua.client.gateway;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnProperty(name = "commandline.enabled", havingValue = "true", matchIfMissing = true)
public class GatewayCommandLineRunner implements CommandLineRunner {

    @Override
    public void run(final String... args) throws Exception {
        Thread.currentThread().join();
    }
}
