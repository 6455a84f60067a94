// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

/**
 * Connection pool settings: whether pooling is on, the total and per-host connection limits. The
 * client sends its requests through the JDK's HttpURLConnection, which keeps connections alive by
 * itself (system property http.maxConnections); these limits are kept here but not enforced.
 */
public class ConnectionPoolConfig {

    private final boolean enabled;
    private final Integer max;
    private final Integer perHost;

    private ConnectionPoolConfig(Builder builder) {
        this.enabled = builder.enabled;
        this.max = builder.max;
        this.perHost = builder.perHost;
    }

    public static Builder connectionPool() {
        return new Builder();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Integer getMax() {
        return max;
    }

    public Integer getPerHost() {
        return perHost;
    }

    public static class Builder {
        private boolean enabled;
        private Integer max;
        private Integer perHost;

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder max(Integer max) {
            this.max = max;
            return this;
        }

        public Builder perHost(Integer perHost) {
            this.perHost = perHost;
            return this;
        }

        public ConnectionPoolConfig build() {
            return new ConnectionPoolConfig(this);
        }
    }
}
