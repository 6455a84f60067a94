/*
 * Builds the shared Apache HttpClient bean on a pooled connection manager whose limits come from
 * gateway.mappingExecution.http properties, defaulting to 50 per route, 100 in total and 50000 for
 * the inactivity check. The three fields are injected before httpClient() runs, so the pool is
 * sized from the bound values.
 */
package com.selvavel.opcua.client.gateway.configuration;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HttpConnectionConfiguration {
    private static final Logger log = LoggerFactory.getLogger(HttpConnectionConfiguration.class);
    @Value("${gateway.mappingExecution.http.maxPerRoute:50}")
    private int maxPerRoute;
    @Value("${gateway.mappingExecution.http.maxTotal:100}")
    private int maxTotal;
    @Value("${gateway.mappingExecution.http.inactivityLeaseTimeout:50000}")
    private int inactivityLeaseTimeout;
    
    public void afterPropertiesSet() {
        log.info("Gateway http connection configuration: {}", this);
    }

    @Bean
    public HttpClient httpClient() {
        // Pooling lets concurrent requests reuse persistent connections. With the defaults, at
        // most 100 connections are open overall and at most 50 to any one route.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setDefaultMaxPerRoute(maxPerRoute);
        cm.setMaxTotal(maxTotal);
        // The value is in milliseconds: a pooled connection left idle longer than 50000 ms is
        // revalidated before it is leased again.
        cm.setValidateAfterInactivity(inactivityLeaseTimeout);
        CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setConnectionManager(cm).build();
        return httpClient;
    }

    @Override
    public String toString() {
        return "HttpConnectionConfiguration(maxPerRoute=" + maxPerRoute + ", maxTotal=" + maxTotal + ", inactivityLeaseTimeout=" + inactivityLeaseTimeout + ")";
    }
}
