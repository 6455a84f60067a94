/*
 * Exposes each SDK API (identity, inventory, REST, alarms, binaries, events, device control,
 * measurements and system options) as a Spring bean taken from the Platform that PlatformProvider
 * returns at lookup time. Every bean is prototype-scoped behind a class-based proxy. Injected
 * references are therefore proxies, and each call on them asks the container for a fresh target,
 * which re-runs the factory method. Consumers keep one injected reference while the platform
 * behind it is replaced after credentials arrive or a token changes.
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

@Configuration
public class PlatformConfiguration
{

    /**
     * Read on every bean lookup, so the APIs follow whichever platform the provider holds at that
     * moment.
     */
    @Autowired
    private PlatformProvider platformProvider;

    /**
     * TARGET_CLASS makes Spring generate a subclass proxy, so injection points can use the
     * concrete API types.
     */
    @Bean
    @Scope(scopeName = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
    public IdentityApi identityApi()
    {
        return platformProvider.get().getIdentityApi();
    }

    @Bean
    @Scope(scopeName = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
    public InventoryApi inventoryApi()
    {
        return platformProvider.get().getInventoryApi();
    }

    /**
     * Two RestOperations beans exist, this one and rest below, and both come from the same call;
     * injection by type alone needs a qualifier or a matching name to choose between them.
     */
    @Bean
    @Scope(scopeName = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
    public RestOperations restOperations()
    {
        return platformProvider.get().rest();
    }

    @Bean
    @Scope(scopeName = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
    public AlarmApi alarmApi()
    {
        return platformProvider.get().getAlarmApi();
    }

    @Bean
    @Scope(scopeName = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
    public BinariesApi binariesApi()
    {
        return platformProvider.get().getBinariesApi();
    }

    @Bean
    @Scope(scopeName = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
    public EventApi eventApi()
    {
        return platformProvider.get().getEventApi();
    }

    @Bean
    @Scope(scopeName = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
    public DeviceControlApi deviceControlApi()
    {
        return platformProvider.get().getDeviceControlApi();
    }

    @Bean
    @Scope(scopeName = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
    @Primary
    public MeasurementApi measurementApi()
    {
        return platformProvider.get().getMeasurementApi();
    }

    @Bean
    @Scope(scopeName = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
    public SystemOptionApi systemOptionApi()
    {
        return platformProvider.get().getSystemOptionApi();
    }

    @Bean
    @Scope(scopeName = "prototype", proxyMode = ScopedProxyMode.TARGET_CLASS)
    public RestOperations rest()
    {
        return platformProvider.get().rest();
    }
}
