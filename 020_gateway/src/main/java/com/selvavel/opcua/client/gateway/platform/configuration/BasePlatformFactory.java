/*
 * Builds SDK Platform clients for the gateway from a credentials object, using the base URL, the
 * forced-initial-host flag and the proxy settings from configuration. A subclass stores the
 * returned client in the shared platform field. configurePlatform must run after that field is
 * set: it gives the stored platform a pooled HTTP client configuration and a processing-mode
 * interceptor, then announces it in a PlatformConfiguredEvent that carries the user name.
 * Subclasses decide where the credentials come from and when both steps run.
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

abstract class BasePlatformFactory
{
    @Value("${gateway.platform.connectionPool.max}")
    private Integer platformConnectionPoolMax;

    @Value("${gateway.platform.connectionPool.perHost}")
    private Integer platformConnectionPoolPerHost;

    /**
     * The four proxy properties default to empty when unset, so a deployment without a proxy needs
     * no entries for them.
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

    @Autowired
    ApplicationEventPublisher eventPublisher;

    /**
     * Assigned by subclasses only; configurePlatform reads this field, so it must hold a platform
     * before that method runs.
     */
    Platform platform;

    public Platform initializePlatformWithCredentials(SelvavelCredentials credentials)
    {
        // This local shadows the field: the method returns the new platform without storing it,
        // and the caller decides where it goes.
        Platform platform = PlatformBuilder.platform()
                .withBaseUrl(gatewayGeneralConfiguration.getBaseUrl())
                .withForceInitialHost(gatewayGeneralConfiguration.isForceInitialHost())
                .withCredentials(credentials)
                .withProxyHost(proxyHost)
                .withProxyPort(proxyPort)
                .build();

        // Proxy user and password are set through the concrete PlatformImpl, which relies on the
        // builder returning that class; any other type would fail here with a ClassCastException.
        PlatformImpl platformImpl = (PlatformImpl) platform;
        platformImpl.setProxyPassword(proxyPassword);
        platformImpl.setProxyUserId(proxyUser);

        return platformImpl;
    }

    /**
     * Both the pool settings and the interceptor go onto the platform already held in the field,
     * not onto a freshly built one.
     */
    public void configurePlatform(String userName)
    {
        ((PlatformImpl) platform).setHttpClientConfig(
                HttpClientConfig.httpConfig()
                        .pool(ConnectionPoolConfig.connectionPool()
                                .enabled(true)
                                .max(platformConnectionPoolMax)
                                .perHost(platformConnectionPoolPerHost)
                                .build())
                        .build());

        // add processing mode in protocol header with every request
        ((PlatformImpl) platform).registerInterceptor(new ProcessingModeHttpInterceptor());

        // The event is published last, so listeners receive a platform that already has its pool
        // configuration and interceptor.
        eventPublisher.publishEvent(new PlatformConfiguredEvent(platform, userName));
    }

}
