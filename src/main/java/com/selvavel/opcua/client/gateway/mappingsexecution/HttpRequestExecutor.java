/*
 * Sends HTTP POST requests through the injected Apache HttpClient, applying one request
 * configuration whose timeouts are built at construction from gateway properties.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class HttpRequestExecutor {

    private static final Logger log = LoggerFactory.getLogger(HttpRequestExecutor.class);

    @Autowired
    private HttpClient client;

    private RequestConfig requestConfig;

    /**
     * The three timeouts are milliseconds under Apache's RequestConfig; the resulting config is
     * immutable and reused by every post.
     */
    public HttpRequestExecutor(
            @Value("${gateway.mappingExecution.http.connectionRequestTimeout}") int connectionRequestTimeout,
            @Value("${gateway.mappingExecution.http.connectionTimeout}") int connectionTimeout,
            @Value("${gateway.mappingExecution.http.socketTimeout}") int socketTimeout
    ) {
        requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(connectionRequestTimeout)
                .setConnectTimeout(connectionTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
    }

    public HttpResponse httpPostRequest(String endPoint,
                                        Map<String, String> headers, HttpEntity httpEntity) throws IOException {
        final HttpPost httpPost = new HttpPost();
        httpPost.setConfig(requestConfig);
        // A malformed endpoint makes URI.create throw IllegalArgumentException before any
        // connection is attempted.
        httpPost.setURI(URI.create(endPoint));

        // The headers map must not be null, since isEmpty is called on it directly.
        if (!headers.isEmpty()) {
            for (final Map.Entry<String, String> entry : headers.entrySet()) {
                httpPost.addHeader(entry.getKey(), entry.getValue());
            }
        }
        httpPost.setEntity(httpEntity);

        // The raw response is returned unread, so the caller must consume or close its entity for
        // the connection to be released; an IOException from the client propagates to the caller.
        return client.execute(httpPost);
    }

}
