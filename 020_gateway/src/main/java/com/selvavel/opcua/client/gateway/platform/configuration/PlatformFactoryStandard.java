/*
 * Creates the main platform connection from device credentials when the thin-edge mode is off. On
 * the first CredentialsAvailableEvent it maps tenant, username and password into basic
 * credentials, builds a platform from them, stores it in the inherited field, and then configures
 * and announces it. Later events are ignored once the provider already reports credentials.
 */
package com.selvavel.opcua.client.gateway.platform.configuration;

import com.selvavel.model.authentication.SelvavelBasicCredentials;
import com.selvavel.opcua.client.gateway.bootstrap.model.CredentialsAvailableEvent;
import com.selvavel.opcua.client.gateway.bootstrap.model.DeviceCredentials;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Together with the opposite condition on PlatformFactoryThinEdge, the value "false" or a missing
 * property selects this factory and "true" selects the thin-edge one.
 */
@Component("platformFactoryStandard")
@ConditionalOnProperty(
        value="gateway.thinEdge.enabled",
        havingValue = "false",
        matchIfMissing = true)
public class PlatformFactoryStandard
        extends BasePlatformFactory
{

    private final static Logger log = LoggerFactory.getLogger(PlatformFactoryStandard.class);

    @Autowired
    private PlatformProvider platformProvider;

    @Autowired
    private GatewayGeneralConfiguration gatewayGeneralConfiguration;

    public void onCredentialsAvailable(CredentialsAvailableEvent credentialsAvailableEvent)
    {
        // The guard depends on PlatformProvider's view of whether credentials exist, so repeated
        // events never rebuild the platform.
        if(platformProvider.isCredentialsAvailable())
        {
            // Only init the platform once
            return;
        }

        log.info("Device credentials available, setting up platform connection");
        // credentials available, create BasicCredentials for platform and configure.
        DeviceCredentials deviceCredentials = credentialsAvailableEvent.getDeviceCredentials();

        SelvavelBasicCredentials credentials = SelvavelBasicCredentials.builder()
                .tenantId(deviceCredentials.getTenant())
                .username(deviceCredentials.getUsername())
                .password(deviceCredentials.getPassword())
                .build();

        // The assignment must come before configurePlatform, because that method works on the
        // field.
        this.platform = initializePlatformWithCredentials(credentials);

        // The device username becomes the user name carried by the PlatformConfiguredEvent.
        configurePlatform(deviceCredentials.getUsername());
    }

    public void afterPropertiesSet() throws Exception
    {
        log.info("Standard PlatformFactory is loading...");
    }
}
