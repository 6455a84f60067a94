package com.selvavel.opcua.client.gateway.platform.configuration;

import com.selvavel.opcua.client.gateway.platform.configuration.condition.PlatformThinEdgeProxyCondition;
import com.selvavel.opcua.client.gateway.platform.model.authentication.SelvavelAnonymousCredentials;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

/**
 * Used when the gateway connects through a thin edge proxy with anonymous credentials, acting as the thin edge device owner.
 */
@Component
@Conditional(PlatformThinEdgeProxyCondition.class)
public class PlatformFactoryThinEdgeProxy extends BasePlatformFactory implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(PlatformFactoryThinEdgeProxy.class);

    @Value("${gateway.thinEdge.deviceId}")
    private String thinEdgeDeviceId;

    private String thinEdgeDeviceOwner;

    @Autowired
    private PlatformProvider platformProvider;


    @Override
    public void afterPropertiesSet() throws Exception {
        log.info("ThinEdge Proxy PlatformFactory is loading...");
        // Derived once from the device ID, e.g. "gw1" gives "device_gw1". The prefix makes it
        // non-empty after this method runs, even when the ID is empty.
        this.thinEdgeDeviceOwner = String.format("device_%s", this.thinEdgeDeviceId);
    }

    /**
     * Runs apart from the thread that refreshes the context: a System.exit in the bootstrap that
     * follows would wait for the context to close, which waits for that refresh to end.
     */
    @Async
    @EventListener
    public void onContextRefresh(ContextRefreshedEvent contextRefreshedEvent) {
        // A context refresh can happen more than once, so setup is skipped once a platform is
        // configured.
        if(platformProvider.isPlatformConfigured()) {
            return;
        }

        if (StringUtils.isNotEmpty(this.thinEdgeDeviceOwner)) {
            // Anonymous credentials are used. The owner name only labels the
            // PlatformConfiguredEvent.
            this.platform = initializePlatformWithCredentials(new SelvavelAnonymousCredentials());

            configurePlatform(this.thinEdgeDeviceOwner);
            log.info("ThinEdge Proxy PlatformFactory is configured");
        }
    }

    /**
     * The owner is computed in afterPropertiesSet, so this affects it only if called before that
     * method.
     */
    public void setThinEdgeDeviceId(String thinEdgeDeviceId) {
        this.thinEdgeDeviceId = thinEdgeDeviceId;
    }
}
