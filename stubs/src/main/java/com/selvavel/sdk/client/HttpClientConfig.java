// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

/**
 * HTTP client settings of a platform connection.
 */
public class HttpClientConfig {

    private final ConnectionPoolConfig pool;

    private HttpClientConfig(Builder builder) {
        this.pool = builder.pool;
    }

    public static Builder httpConfig() {
        return new Builder();
    }

    public ConnectionPoolConfig getPool() {
        return pool;
    }

    public static class Builder {
        private ConnectionPoolConfig pool;

        public Builder pool(ConnectionPoolConfig pool) {
            this.pool = pool;
            return this;
        }

        public HttpClientConfig build() {
            return new HttpClientConfig(this);
        }
    }
}
