/*
 * Once its properties are injected, this bean builds a separate bootstrap platform. That platform
 * logs in with the tenant, username and password from the gateway's bootstrap configuration and is
 * exposed through getBootstrapPlatform. It is kept apart from the inherited platform field and is
 * never passed to configurePlatform. So it gets no connection pool or interceptor, and no
 * PlatformConfiguredEvent is published for it.
 */
package com.selvavel.opcua.client.gateway.platform.configuration;

import com.selvavel.model.authentication.SelvavelBasicCredentials;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.platform.configuration.condition.PlatformStandaloneCondition;
import com.selvavel.sdk.client.Platform;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component("platformFactoryBootstrap")
@Conditional(PlatformStandaloneCondition.class)
public class PlatformFactoryBootstrap extends BasePlatformFactory implements InitializingBean {

    /**
     * This field hides the base class field of the same name; both are injected, and
     * initializePlatformWithCredentials reads the base one.
     */
    @Autowired
    GatewayGeneralConfiguration gatewayGeneralConfiguration;

    Platform bootstrapPlatform;

    @Override
    public void afterPropertiesSet() {
        final GatewayGeneralConfiguration.DeviceBootstrapConfiguration deviceBootstrapConfig = gatewayGeneralConfiguration.getBootstrapConfig();
        final SelvavelBasicCredentials credentials = SelvavelBasicCredentials.builder()
                                                                                 .tenantId(deviceBootstrapConfig.getTenantId())
                                                                                 .username(deviceBootstrapConfig.getUsername())
                                                                                 .password(deviceBootstrapConfig.getPassword())
                                                                                 .build();

        this.bootstrapPlatform = initializePlatformWithCredentials(credentials);
    }

    /**
     * Returns null until afterPropertiesSet has run.
     */
    public Platform getBootstrapPlatform() {
        return bootstrapPlatform;
    }
}
