// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

import com.selvavel.model.authentication.SelvavelCredentials;

/**
 * Builds a {@link PlatformImpl}.
 */
public class PlatformBuilder {

    private String baseUrl;
    private boolean forceInitialHost;
    private SelvavelCredentials credentials;
    private String proxyHost;
    private Integer proxyPort;

    public static PlatformBuilder platform() {
        return new PlatformBuilder();
    }

    /**
     * E.g. http://127.0.0.1:8111, or a URL with a path prefix such as http://127.0.0.1:8001/c8y.
     */
    public PlatformBuilder withBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public PlatformBuilder withForceInitialHost(boolean forceInitialHost) {
        this.forceInitialHost = forceInitialHost;
        return this;
    }

    public PlatformBuilder withCredentials(SelvavelCredentials credentials) {
        this.credentials = credentials;
        return this;
    }

    /**
     * No proxy when null or empty.
     */
    public PlatformBuilder withProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        return this;
    }

    /**
     * Port 80 when null.
     */
    public PlatformBuilder withProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    public Platform build() {
        if (baseUrl == null || baseUrl.isEmpty()) {
            throw new IllegalStateException("The platform's base URL is not set");
        }
        PlatformImpl platform = new PlatformImpl(baseUrl, credentials);
        platform.setForceInitialHost(forceInitialHost);
        platform.setProxyHost(proxyHost);
        platform.setProxyPort(proxyPort);
        return platform;
    }
}
