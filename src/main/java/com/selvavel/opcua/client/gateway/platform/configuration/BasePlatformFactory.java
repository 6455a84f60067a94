/*
 * Builds SDK platform clients for its subclasses in two steps. initializePlatformWithCredentials
 * creates a client from the base URL, the force-initial-host flag, the given credentials and the
 * proxy settings, and returns it without storing it. configurePlatform then works only on the
 * inherited platform field: it adds a pooled HTTP client and an interceptor, then publishes a
 * PlatformConfiguredEvent. A subclass must therefore assign that field before calling
 * configurePlatform.
 */
package com.selvavel.opcua.client.gateway.platform.configuration;

import com.selvavel.model.authentication.SelvavelCredentials;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.platform.model.PlatformConfiguredEvent;
import com.selvavel.opcua.client.gateway.platform.repository.interceptor.ProcessingModeHttpInterceptor;
import com.selvavel.sdk.client.ConnectionPoolConfig;
import com.selvavel.sdk.client.HttpClientConfig;
import com.selvavel.sdk.client.Platform;
import com.selvavel.sdk.client.PlatformBuilder;
import com.selvavel.sdk.client.PlatformImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;

abstract class BasePlatformFactory {

    /**
     * Limits for the HTTP connection pool, used only when configurePlatform builds the pool.
     */
    @Value("${gateway.platform.connectionPool.max}")
    private Integer platformConnectionPoolMax;

    @Value("${gateway.platform.connectionPool.perHost}")
    private Integer platformConnectionPoolPerHost;

    /**
     * The proxy properties fall back to an empty default when absent; host and port go to the
     * builder, user and password are set on the built PlatformImpl.
     */
    @Value("${C8Y.proxyHost:}")
    String proxyHost;

    @Value("${C8Y.proxyPort:}")
    Integer proxyPort;

    @Value("${C8Y.proxyUser:}")
    String proxyUser;

    @Value("${C8Y.proxyPassword:}")
    String proxyPassword;

    @Autowired
    GatewayGeneralConfiguration gatewayGeneralConfiguration;

    @Autowired ApplicationEventPublisher eventPublisher;

    /**
     * Null until a subclass assigns it; configurePlatform reads and changes this field.
     */
    Platform platform;


    public Platform initializePlatformWithCredentials(final SelvavelCredentials credentials) {
        // This local variable shadows the platform field, so the field stays unchanged; callers
        // must assign the result themselves if it is to be configured.
        final Platform platform = PlatformBuilder.platform()
                                                 .withBaseUrl(gatewayGeneralConfiguration.getBaseUrl())
                                                 .withForceInitialHost(gatewayGeneralConfiguration.isForceInitialHost())
                                                 .withCredentials(credentials)
                                                 .withProxyHost(proxyHost)
                                                 .withProxyPort(proxyPort)
                                                 .build();

        ((PlatformImpl)platform).setProxyPassword(proxyPassword);
        ((PlatformImpl)platform).setProxyUserId(proxyUser);

        return platform;
    }

    /**
     * The casts require the platform to be a PlatformImpl, or a ClassCastException is thrown.
     * Pooling is switched on with the injected limits before the interceptor is registered.
     */
    public void configurePlatform(final String userName){
        ((PlatformImpl)platform).setHttpClientConfig(HttpClientConfig.httpConfig()
                                                                     .pool(ConnectionPoolConfig.connectionPool().enabled(true)
                                                                                               .max(platformConnectionPoolMax)
                                                                                               .perHost(platformConnectionPoolPerHost)
                                                                                               .build())
                                                                     .build()
        );

        ((PlatformImpl)platform).registerInterceptor(new ProcessingModeHttpInterceptor());

        // Published last, so listeners receive a platform that already has its pool and
        // interceptor, together with the given user name.
        eventPublisher.publishEvent(new PlatformConfiguredEvent(platform, userName));
    }

    /**
     * A new limit takes effect only on a later configurePlatform call.
     */
    public void setPlatformConnectionPoolMax(final Integer platformConnectionPoolMax) {
        this.platformConnectionPoolMax = platformConnectionPoolMax;
    }

    public void setPlatformConnectionPoolPerHost(final Integer platformConnectionPoolPerHost) {
        this.platformConnectionPoolPerHost = platformConnectionPoolPerHost;
    }
}
