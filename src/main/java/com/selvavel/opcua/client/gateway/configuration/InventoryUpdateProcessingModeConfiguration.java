/*
 * Supplies the processing mode used for inventory updates of the gateway, server and value-map
 * objects. Each target has its own optional property, empty by default. Its getter returns that
 * value when it is present and otherwise the shared default mode, which itself defaults to
 * QUIESCENT.
 */
package com.selvavel.opcua.client.gateway.configuration;

import com.selvavel.sdk.client.ProcessingMode;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class InventoryUpdateProcessingModeConfiguration {

    @Value("${gateway.platform.inventory.update.defaultProcessingMode:QUIESCENT}")
    private ProcessingMode defaultUpdateProcessingMode;

    @Value("${gateway.platform.inventory.update.gateway.processingMode:}")
    private ProcessingMode gatewayUpdateProcessingMode;

    @Value("${gateway.platform.inventory.update.server.processingMode:}")
    private ProcessingMode serverUpdateProcessingMode;

    @Value("${gateway.platform.inventory.update.valuemap.processingMode:}")
    private ProcessingMode valueMapUpdateProcessingMode;


    /**
     * This is also the fallback for the three per-target getters, so changing it shifts every
     * target that has no mode of its own.
     */
    public ProcessingMode getDefaultUpdateProcessingMode() {
        return defaultUpdateProcessingMode;
    }

    public ProcessingMode getGatewayUpdateProcessingMode() {
        // A null field counts as unset, so the default mode is returned instead.
        return Objects.isNull(gatewayUpdateProcessingMode) ? defaultUpdateProcessingMode : gatewayUpdateProcessingMode;
    }

    public ProcessingMode getServerUpdateProcessingMode() {
        return Objects.isNull(serverUpdateProcessingMode) ? defaultUpdateProcessingMode : serverUpdateProcessingMode;
    }

    public ProcessingMode getValueMapUpdateProcessingMode() {
        return Objects.isNull(valueMapUpdateProcessingMode) ? defaultUpdateProcessingMode : valueMapUpdateProcessingMode;
    }
}
