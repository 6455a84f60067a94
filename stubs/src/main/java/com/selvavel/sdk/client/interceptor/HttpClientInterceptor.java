// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.interceptor;

import jakarta.ws.rs.client.Invocation;

/**
 * Sees every request before it is sent, e.g. to add headers.
 */
public interface HttpClientInterceptor {

    Invocation.Builder apply(Invocation.Builder builder);
}
