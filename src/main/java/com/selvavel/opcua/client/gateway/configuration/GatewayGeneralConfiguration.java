/*
 * Binds general gateway settings from Spring properties and exposes them through Lombok getters:
 * identity, the platform base URL, bootstrap, polling, operations and connectivity switches. The
 * nested DeviceBootstrapConfiguration holds bootstrap credentials and is injected into the outer
 * class. After injection, printGatewayInformation logs the version, the identifier and the whole
 * configuration through the Lombok toString.
 */
package com.selvavel.opcua.client.gateway.configuration;

import javax.annotation.PostConstruct;

import lombok.Data;
import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
@Getter
@ToString
public class GatewayGeneralConfiguration {

    private static final Logger log = LoggerFactory.getLogger(GatewayGeneralConfiguration.class);

    /**
     * The identifier and the name both default to the OS user name.
     */
    @Value("${gateway.identifier:${user.name}}")
    private String gatewayIdentifier;

    @Value("${gateway.name:${user.name}}")
    private String gatewayName;

    /**
     * There is no default, so startup fails if C8Y.baseUrl is not set.
     */
    @Value("${C8Y.baseUrl}")
    private String baseUrl;

    @Value("${C8Y.forceInitialHost:false}")
    private boolean forceInitialHost;

    @Value("${gateway.bootstrap.force:false}")
    private boolean forcedBootstrap;

    @Value("${gateway.operation.autoScanAddressSpace:true}")
    private boolean autoScanAddressSpace;

    @Value("${gateway.operation.queueSize:100}")
    private int operationQueueSize;

    @Value("${gateway.childrenAddedOrRemoveCheck.interval:60000}")
    private long detectServersAddedOrRemoveInterval;

    @Value("${gateway.shortPolling.enabled:true}")
    private boolean shortPollingEnabled;

    @Value("${gateway.shortPolling.fixedDelay:30000}")
    private long shortPollingFixedDelayMils;

    @Value("${gateway.connectivity.triggerManualReconnectOnConnectionDrop:true}")
    private Boolean triggerManualReconnectOnConnectionDrop;

    /**
     * The empty default converts to null for this Boolean, so it stays unset unless configured,
     * unlike the primitive flags.
     */
    @Value("${gateway.connectivity.validateDiscoveredEndpoints:}")
    private Boolean validateDiscoveredEndpoints;

    @Value("${gateway.operation.validateDeviceOperationNodes:true}")
    private boolean validateDeviceOperationNodes;

    @Autowired
    private DeviceBootstrapConfiguration bootstrapConfig;

    @Autowired
    private Environment environment;

    /**
     * Logs the gateway version, identifier and configuration after injection
     */
    @PostConstruct
    public void printGatewayInformation() {
        // Read from the Environment at call time; null if gateway.version is not defined.
        String gatewayVersion = environment.getProperty("gateway.version");
        log.info("GATEWAY VERSION: {}", gatewayVersion);
        log.info("GATEWAY IDENTIFIER: {}", gatewayIdentifier);
        // The generated toString includes bootstrapConfig, whose own toString leaves out the
        // password.
        log.info("Gateway general configuration: {}", this);
    }

    @Configuration
    @Data
    public static class DeviceBootstrapConfiguration {

        /**
         * The tenant, username and password have no defaults and must be provided, otherwise the
         * context fails to start.
         */
        @Value("${gateway.bootstrap.tenantId}")
        private String tenantId;

        @Value("${gateway.bootstrap.username}")
        private String username;

        @ToString.Exclude
        @Value("${gateway.bootstrap.password}")
        private String password;

        /**
         * The bootstrap delay defaults to 10000.
         */
        @Value("${gateway.bootstrap.delay:10000}")
        private Long bootstrapDelay;
    }
}
