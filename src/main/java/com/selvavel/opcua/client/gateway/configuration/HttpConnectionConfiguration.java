/*
 * Builds the gateway's shared Apache HttpClient from properties under
 * gateway.mappingExecution.http, backed by a pooling connection manager. The limits default to 50
 * connections per route and 100 in total. A pooled connection that has sat idle for 50000 ms is
 * rechecked before reuse. The resolved values are logged once the bean is set up.
 */
package com.selvavel.opcua.client.gateway.configuration;

import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@RequiredArgsConstructor
@Configuration
@Slf4j
@ToString
public class HttpConnectionConfiguration implements InitializingBean {

    @Value("${gateway.mappingExecution.http.maxPerRoute:50}")
    private int maxPerRoute;

    @Value("${gateway.mappingExecution.http.maxTotal:100}")
    private int maxTotal;

    @Value("${gateway.mappingExecution.http.inactivityLeaseTimeout:50000}")
    private int inactivityLeaseTimeout;

    @Override
    public void afterPropertiesSet() {
        // The Lombok toString prints all three limit fields.
        log.info("Gateway http connection configuration: {}", this);
    }

    @Bean
    public HttpClient httpClient() {
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();

        cm.setDefaultMaxPerRoute(this.maxPerRoute);
        cm.setMaxTotal(this.maxTotal);


        // Pooled connections idle longer than this many milliseconds are validated before being
        // leased again.
        cm.setValidateAfterInactivity(this.inactivityLeaseTimeout);


        return HttpClientBuilder.create().setConnectionManager(cm).build();
    }
}
