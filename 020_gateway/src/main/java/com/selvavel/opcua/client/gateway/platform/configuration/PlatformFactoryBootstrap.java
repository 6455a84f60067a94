/*
 * Builds a separate platform client for device bootstrap, signed in with the tenant, user and
 * password from the bootstrap configuration, and keeps it apart from the inherited platform field
 * for retrieval through getBootstrapPlatform.
 */
package com.selvavel.opcua.client.gateway.platform.configuration;

import com.selvavel.model.authentication.SelvavelBasicCredentials;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.sdk.client.Platform;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("platformFactoryBootstrap")
public class PlatformFactoryBootstrap
        extends BasePlatformFactory
{

    /**
     * Hides the field of the same name in the base class; code in this class reads this copy.
     */
    @Autowired
    GatewayGeneralConfiguration gatewayGeneralConfiguration;

    /**
     * Null until afterPropertiesSet has run.
     */
    Platform bootstrapPlatform;

    /**
     * Only builds the client; it never calls configurePlatform, so the bootstrap platform gets no
     * pool settings, no interceptor and no PlatformConfiguredEvent.
     */
    public void afterPropertiesSet()
    {

        // Create SelvavelBasicCredentials based on the configuration for MS bootstrap
        GatewayGeneralConfiguration.DeviceBootstrapConfiguration deviceBootstrapConfig = gatewayGeneralConfiguration.getBootstrapConfig();

        SelvavelBasicCredentials credentials = SelvavelBasicCredentials.builder()
                .tenantId(deviceBootstrapConfig.getTenantId())
                .username(deviceBootstrapConfig.getUsername())
                .password(deviceBootstrapConfig.getPassword())
                .build();

        bootstrapPlatform = initializePlatformWithCredentials(credentials);
    }

    /**
     * Returns null if called before afterPropertiesSet.
     */
    public Platform getBootstrapPlatform()
    {
        return bootstrapPlatform;
    }
}
