/*
 * Turns on Spring's annotation-driven caching, backed by in-memory concurrent maps.
 */
package com.selvavel.opcua.client.gateway.configuration;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CachingConfiguration {

    @Bean
    public CacheManager cacheManager() {
        // Because a name is given, the manager only serves the "deviceTypes" cache. It does not
        // create other caches on demand.
        return new ConcurrentMapCacheManager("deviceTypes");
    }
}
