/*
 * Creates and configures the platform when device credentials arrive in a
 * CredentialsAvailableEvent, turning the tenant, username and password into basic credentials. The
 * event is ignored when the platform provider already reports a configured platform. Otherwise the
 * new platform goes into the inherited field and is then configured, which publishes a
 * PlatformConfiguredEvent carrying the device username.
 */
package com.selvavel.opcua.client.gateway.platform.configuration;

import com.selvavel.model.authentication.SelvavelBasicCredentials;
import com.selvavel.opcua.client.gateway.bootstrap.model.CredentialsAvailableEvent;
import com.selvavel.opcua.client.gateway.bootstrap.model.DeviceCredentials;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.platform.configuration.condition.PlatformStandaloneCondition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component("platformFactoryStandard")
@Conditional(PlatformStandaloneCondition.class)
public class PlatformFactoryStandard extends BasePlatformFactory implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(PlatformFactoryStandard.class);

    @Autowired
    private PlatformProvider platformProvider;

    @Autowired
    private GatewayGeneralConfiguration gatewayGeneralConfiguration;

    @EventListener
    public void onCredentialsAvailable(CredentialsAvailableEvent credentialsAvailableEvent){
        // Without this check every later credentials event would build and configure another
        // platform and publish another event.
        if(platformProvider.isPlatformConfigured()){
            return;
        }

        log.info("Device credentials available, setting up platform connection");

        final DeviceCredentials deviceCredentials = credentialsAvailableEvent.getDeviceCredentials();

        final SelvavelBasicCredentials credentials = SelvavelBasicCredentials.builder()
                                                                                 .tenantId(deviceCredentials.getTenant())
                                                                                 .username(deviceCredentials.getUsername())
                                                                                 .password(deviceCredentials.getPassword())
                                                                                 .build();

        // This must come before configurePlatform, which reads this field; in the other order it
        // would configure the previous value, which is null on the first event.
        this.platform = initializePlatformWithCredentials(credentials);

        configurePlatform(deviceCredentials.getUsername());
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Only logs; all platform setup waits for the credentials event.
        log.info("Standard PlatformFactory is loading...");
    }
}
