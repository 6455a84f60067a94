/*
 * Boots the OPC UA gateway as a Spring Boot application, with async execution and scheduled tasks
 * enabled.
 */
package com.selvavel.opcua.client.gateway;

import com.selvavel.opcua.client.gateway.configuration.AutoConfigurationSelectorExcludingShell;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableAsync
@EnableScheduling
@ComponentScan(basePackages = {"com.selvavel.opcua.client", "com.selvavel.opcua.common"})
@Import(AutoConfigurationSelectorExcludingShell.class)
public class GatewayApplication {
    public static void main(String[] args) {
        new SpringApplicationBuilder(GatewayApplication.class).run(args);
    }
}
