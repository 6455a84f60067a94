/*
 * Publishes each platform SDK API as a Spring bean, obtained from whatever platform the injected
 * provider returns. Every bean is prototype-scoped behind a class-based proxy, so consumers hold a
 * proxy whose every method call asks the container for a new target. That reruns the bean method
 * and platformProvider.get() each time. Calls therefore reach the platform that is current at call
 * time, not the one present at startup.
 */
package com.selvavel.opcua.client.gateway.platform.configuration;

import com.selvavel.sdk.client.RestOperations;
import com.selvavel.sdk.client.alarm.AlarmApi;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.event.EventApi;
import com.selvavel.sdk.client.identity.IdentityApi;
import com.selvavel.sdk.client.inventory.BinariesApi;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.selvavel.sdk.client.measurement.MeasurementApi;
import com.selvavel.sdk.client.option.SystemOptionApi;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Configuration
public class PlatformConfiguration {

    /**
     * The only state here; every bean method reads it when a target is created and none of them
     * keeps what get() returns.
     */
    private final PlatformProvider platformProvider;

    /**
     * Shared pattern: any call on the injected IdentityApi proxy first runs this method again, so
     * platformProvider.get() is evaluated per call and the container does not retain the prototype
     * afterwards.
     */
    @Bean
    @Scope(scopeName = SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public IdentityApi identityApi() {
        return platformProvider.get()
                .getIdentityApi();
    }

    @Bean
    @Scope(scopeName = SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public InventoryApi inventoryApi() {
        return platformProvider.get()
                .getInventoryApi();
    }

    @Bean
    @Scope(scopeName = SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public RestOperations restOperations() {
        return platformProvider.get()
                .rest();
    }

    @Bean
    @Scope(scopeName = SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public AlarmApi alarmApi() {
        return platformProvider.get()
                .getAlarmApi();
    }

    @Bean
    @Scope(scopeName = SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public BinariesApi binariesApi() {
        return platformProvider.get()
                .getBinariesApi();
    }

    @Bean
    @Scope(scopeName = SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public EventApi eventApi() {
        return platformProvider.get()
                .getEventApi();
    }

    @Bean
    @Scope(scopeName = SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public DeviceControlApi deviceControlApi() {
        return platformProvider.get()
                .getDeviceControlApi();
    }

    @Bean
    @Scope(scopeName = SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.TARGET_CLASS)
    @Primary
    public MeasurementApi measurementApi() {
        return platformProvider.get()
                .getMeasurementApi();
    }

    @Bean
    @Scope(scopeName = SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public SystemOptionApi systemOptionApi() {
        return platformProvider.get()
                .getSystemOptionApi();
    }

    /**
     * Same result as restOperations() but registered under the bean name rest, so two
     * RestOperations beans exist; injection by type needs a qualifier or matching parameter name
     * to pick one.
     */
    @Bean
    @Scope(scopeName = SCOPE_PROTOTYPE, proxyMode = ScopedProxyMode.TARGET_CLASS)
    public RestOperations rest() {
        return platformProvider.get()
                .rest();
    }

    /**
     * Constructor injection sets the final provider once; the bean methods above rely on it being
     * non-null.
     */
    @Autowired
    public PlatformConfiguration(PlatformProvider platformProvider) {
        this.platformProvider = platformProvider;

    }
}
