/*
 * Builds two SDK platform clients that share the configured base URL and forceInitialHost flag.
 * The bootstrap client is created at startup from the configured bootstrap tenant, username and
 * password. The device client is created when a CredentialsAvailableEvent arrives, and only for
 * the first such event. It gets a pooled HTTP configuration and a processing-mode interceptor, and
 * then a PlatformConfiguredEvent is published. The listener for that event polls the inventory
 * resource until it answers OK and then publishes a PlatformConnectionReadyEvent. Callers reach
 * the device client through get, which throws until the client exists.
 */
package com.selvavel.opcua.client.gateway.platform.configuration;

import com.selvavel.model.authentication.SelvavelBasicCredentials;
import com.selvavel.opcua.client.gateway.bootstrap.model.CredentialsAvailableEvent;
import com.selvavel.opcua.client.gateway.bootstrap.model.DeviceCredentials;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.platform.model.PlatformConfiguredEvent;
import com.selvavel.opcua.client.gateway.platform.model.PlatformConnectionReadyEvent;
import com.selvavel.opcua.client.gateway.platform.repository.interceptor.ProcessingModeHttpInterceptor;
import com.selvavel.rest.representation.SelvavelMediaType;
import com.selvavel.sdk.client.ConnectionPoolConfig;
import com.selvavel.sdk.client.HttpClientConfig;
import com.selvavel.sdk.client.Platform;
import com.selvavel.sdk.client.PlatformBuilder;
import com.selvavel.sdk.client.PlatformImpl;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PlatformProvider implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(PlatformProvider.class);

    @Value("${gateway.platform.connectionPool.max}")
    private Integer platformConnectionPoolMax;

    @Value("${gateway.platform.connectionPool.perHost}")
    private Integer platformConnectionPoolPerHost;

    @Value("${gateway.platform.platformAvailCheckRetryDelay:10000}")
    private Integer platformAvailCheckRetryDelay = 10000;

    protected final String inventoryResource = "/inventory";

    /**
     * Device client; it stays null until the first credentials event or setPlatform, and its being
     * non-null is exactly what isCredentialsAvailable reports.
     */
    private Platform platform;

    private Platform bootstrapPlatform;

    private final GatewayGeneralConfiguration gatewayGeneralConfiguration;

    private final ApplicationEventPublisher eventPublisher;

    public Platform get() {
        if (!isCredentialsAvailable()) {
            throw new IllegalStateException("Credentials are not available yet.");
        }
        return platform;
    }

    public Platform getBootstrapPlatform() {
        return bootstrapPlatform;
    }

    public boolean isCredentialsAvailable() {
        return platform != null;
    }

    @EventListener
    public void onCredentialsAvailable(final CredentialsAvailableEvent credentialsAvailableEvent) {
        // Only the first credentials event builds the client; later events return here, even if
        // they carry different credentials.
        if (!Objects.isNull(this.platform)) {
            return;
        }
        log.info("Device credentials available, setting up platform connection");
        final DeviceCredentials deviceCredentials = credentialsAvailableEvent.getDeviceCredentials();
        final SelvavelBasicCredentials credentials = SelvavelBasicCredentials.builder()
                .tenantId(deviceCredentials.getTenant())
                .username(deviceCredentials.getUsername())
                .password(deviceCredentials.getPassword())
                .build();

        // Same base URL and host setting as the bootstrap client, but with device credentials. The
        // casts below require the built object to be a PlatformImpl, or a ClassCastException ends
        // the handler before the event is published.
        this.platform = PlatformBuilder.platform()
                .withBaseUrl(gatewayGeneralConfiguration.getBaseUrl())
                .withForceInitialHost(gatewayGeneralConfiguration.isForceInitialHost())
                .withCredentials(credentials).build();

        ((PlatformImpl) this.platform).setHttpClientConfig(
                HttpClientConfig.httpConfig()
                        .pool(ConnectionPoolConfig.connectionPool()
                                .enabled(true)
                                .max(platformConnectionPoolMax)
                                .perHost(platformConnectionPoolPerHost)
                                .build())
                        .build());

        ((PlatformImpl) this.platform).registerInterceptor(new ProcessingModeHttpInterceptor());

        // Publishing this triggers onPlatformConfigured; the event carries only the device
        // username.
        this.eventPublisher.publishEvent(new PlatformConfiguredEvent(deviceCredentials.getUsername()));
    }

    /**
     * Retries until the inventory answers 200. Each failed check blocks the handling thread for
     * platformAvailCheckRetryDelay ms and then checks again.
     */
    @EventListener(PlatformConfiguredEvent.class)
    public void onPlatformConfigured(final PlatformConfiguredEvent platformConfiguredEvent) throws InterruptedException {
        // Any non-OK status, for example 401 or 503, keeps the loop going, and the loop has no
        // retry limit. With the default 10000, three failed checks delay the ready event by about
        // 30 s plus request time.
        while (!this.isPlatformAvailable()) {
            log.warn("Platform currently does not seem to be reachable at {}. ", inventoryResource);
            TimeUnit.MILLISECONDS.sleep(platformAvailCheckRetryDelay);
        }
        log.info("Platform is up!");
        eventPublisher.publishEvent(new PlatformConnectionReadyEvent(platformConfiguredEvent.getUserName()));
    }

    @Override
    public void afterPropertiesSet() {
        // Runs after constructor injection, so the bootstrap client exists from startup; before
        // this runs, getBootstrapPlatform returns null.
        final GatewayGeneralConfiguration.DeviceBootstrapConfiguration deviceBootstrapConfig = gatewayGeneralConfiguration.getBootstrapConfig();

        final SelvavelBasicCredentials credentials = SelvavelBasicCredentials.builder()
                .tenantId(deviceBootstrapConfig.getTenantId())
                .username(deviceBootstrapConfig.getUsername())
                .password(deviceBootstrapConfig.getPassword())
                .build();

        this.bootstrapPlatform = PlatformBuilder.platform()
                .withBaseUrl(gatewayGeneralConfiguration.getBaseUrl())
                .withForceInitialHost(gatewayGeneralConfiguration.isForceInitialHost())
                .withCredentials(credentials).build();

    }

    protected boolean isPlatformAvailable() {
        try {
            // If the device client is still null, platform.rest() throws NullPointerException,
            // which the catch below turns into false.
            final Response.Status status = platform.rest().getStatus(inventoryResource, new SelvavelMediaType());
            return status.equals(Response.Status.OK);
        } catch (final Exception e) {
            log.warn("Error caught when checking platform availability: {}", e.getMessage());
            log.debug("Full stack exception : {}", e);
            return false;
        }
    }

    @Autowired
    public PlatformProvider(GatewayGeneralConfiguration gatewayGeneralConfiguration,
                            ApplicationEventPublisher eventPublisher) {
        this.gatewayGeneralConfiguration = gatewayGeneralConfiguration;
        this.eventPublisher = eventPublisher;
    }

    public void setPlatformAvailCheckRetryDelay(Integer platformAvailCheckRetryDelay) {
        this.platformAvailCheckRetryDelay = platformAvailCheckRetryDelay;
    }

    /**
     * Package-private; it sets the device client directly, which makes isCredentialsAvailable true
     * without any event.
     */
    void setPlatform(Platform platform) {
        this.platform = platform;
    }
}
