// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * Plain requests to the platform. A path is appended to the base URL (a path prefix of the base
 * URL is kept) and may carry its own query string. Answers other than 2xx raise
 * {@link SDKException}.
 */
public interface RestOperations {

    /**
     * The status of a GET on the path; does not raise on non-2xx answers.
     */
    Response.Status getStatus(String path, MediaType mediaType);

    <T> T get(String path, MediaType mediaType, Class<T> responseType);

    <T> T post(String path, MediaType contentType, MediaType accept, Object body, Class<T> responseType);

    void postWithoutResponse(String path, MediaType contentType, Object body);
}
