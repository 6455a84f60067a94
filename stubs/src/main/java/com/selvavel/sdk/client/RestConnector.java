// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client;

import com.selvavel.model.JSONBase;
import com.selvavel.sdk.client.interceptor.HttpClientInterceptor;

import jakarta.ws.rs.ProcessingException;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the platform requests with a Jersey client: the Authorization header from the
 * credentials, the registered interceptors, JSON bodies written and read with svenson
 * (see {@link JSONBase}), the HTTP proxy if one is set. Non-2xx answers raise SDKException with
 * the status and the "message" of the error body; transport failures raise SDKException with
 * status 0.
 */
public class RestConnector implements RestOperations {

    private static final Logger log = LoggerFactory.getLogger(RestConnector.class);

    private static final int CONNECT_TIMEOUT_MILLIS = 30_000;
    private static final int READ_TIMEOUT_MILLIS = 90_000;

    private final PlatformImpl platform;

    private volatile Client client;

    public RestConnector(PlatformImpl platform) {
        this.platform = platform;
    }

    @Override
    public Response.Status getStatus(String path, MediaType mediaType) {
        Response response = send("GET", path, mediaType, null);
        try {
            return Response.Status.fromStatusCode(response.getStatus());
        } finally {
            response.close();
        }
    }

    /**
     * The open response of a GET; the caller reads and closes it.
     */
    public Response get(String path, MediaType mediaType) {
        return checked(send("GET", path, mediaType, null), "GET", path);
    }

    @Override
    public <T> T get(String path, MediaType mediaType, Class<T> responseType) {
        return read(get(path, mediaType), responseType);
    }

    @Override
    public <T> T post(String path, MediaType contentType, MediaType accept, Object body, Class<T> responseType) {
        return read(checked(send("POST", path, accept, json(body, contentType)), "POST", path), responseType);
    }

    @Override
    public void postWithoutResponse(String path, MediaType contentType, Object body) {
        checked(send("POST", path, null, json(body, contentType)), "POST", path).close();
    }

    public <T> T put(String path, MediaType contentType, Object body, Class<T> responseType) {
        return read(checked(send("PUT", path, contentType, json(body, contentType)), "PUT", path), responseType);
    }

    public void delete(String path) {
        checked(send("DELETE", path, null, null), "DELETE", path).close();
    }

    /**
     * Posts any entity (e.g. a multipart form) and reads the answer as JSON.
     */
    public <T> T post(String path, Entity<?> entity, Class<T> responseType) {
        return read(checked(send("POST", path, MediaType.APPLICATION_JSON_TYPE, entity), "POST", path), responseType);
    }

    /**
     * The path with the filter's parameters (URL-encoded here) and the query parameters (taken as
     * they are) appended.
     */
    public static String withQuery(String path, Map<String, String> filter, QueryParam... params) {
        StringBuilder url = new StringBuilder(path);
        char separator = path.indexOf('?') < 0 ? '?' : '&';
        if (filter != null) {
            for (Map.Entry<String, String> entry : filter.entrySet()) {
                url.append(separator).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
                separator = '&';
            }
        }
        if (params != null) {
            for (QueryParam param : params) {
                url.append(separator).append(param.getKey().getName()).append('=').append(param.getValue());
                separator = '&';
            }
        }
        return url.toString();
    }

    /**
     * Percent-encodes a value for a URL path segment or query value; '/' is encoded too.
     */
    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Drops the HTTP client, so the next request builds one with the current settings. The old
     * one is not closed, as requests may still be running on it.
     */
    void reset() {
        client = null;
    }

    private Response send(String method, String path, MediaType accept, Entity<?> entity) {
        String url = url(path);
        Invocation.Builder builder = client().target(URI.create(url)).request();
        if (accept != null) {
            builder.accept(accept);
        }
        String authorization = platform.getSelvavelCredentials() == null ? null
                : platform.getSelvavelCredentials().getAuthenticationString();
        if (authorization != null) {
            builder.header(HttpHeaders.AUTHORIZATION, authorization);
        }
        for (HttpClientInterceptor interceptor : platform.getInterceptors()) {
            builder = interceptor.apply(builder);
        }
        log.trace("{} {}", method, url);
        try {
            return entity == null ? builder.method(method) : builder.method(method, entity);
        } catch (ProcessingException e) {
            throw new SDKException(method + " " + url + " failed: " + e.getMessage(), e);
        }
    }

    private String url(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = platform.getHost();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    private Client client() {
        Client current = client;
        if (current == null) {
            synchronized (this) {
                current = client;
                if (current == null) {
                    current = buildClient();
                    client = current;
                }
            }
        }
        return current;
    }

    private Client buildClient() {
        ClientConfig config = new ClientConfig();
        config.register(MultiPartFeature.class);
        config.property(ClientProperties.CONNECT_TIMEOUT, CONNECT_TIMEOUT_MILLIS);
        config.property(ClientProperties.READ_TIMEOUT, READ_TIMEOUT_MILLIS);
        String proxyHost = platform.getProxyHost();
        if (proxyHost != null && !proxyHost.isEmpty()) {
            int proxyPort = platform.getProxyPort() == null ? 80 : platform.getProxyPort();
            config.property(ClientProperties.PROXY_URI, "http://" + proxyHost + ":" + proxyPort);
            if (platform.getProxyUserId() != null && !platform.getProxyUserId().isEmpty()) {
                config.property(ClientProperties.PROXY_USERNAME, platform.getProxyUserId());
                config.property(ClientProperties.PROXY_PASSWORD, platform.getProxyPassword());
            }
        }
        return ClientBuilder.newClient(config);
    }

    private static Entity<String> json(Object body, MediaType contentType) {
        return Entity.entity(JSONBase.getJSONGenerator().forValue(body),
                contentType == null ? MediaType.APPLICATION_JSON_TYPE : contentType);
    }

    private static Response checked(Response response, String method, String path) {
        int status = response.getStatus();
        if (status >= 200 && status < 300) {
            return response;
        }
        String body;
        try {
            body = response.hasEntity() ? response.readEntity(String.class) : "";
        } catch (RuntimeException e) {
            body = "";
        } finally {
            response.close();
        }
        throw new SDKException(status, "Http status code: " + status + " (" + method + " " + path + ") " + errorMessage(body));
    }

    /**
     * The "message" of a JSON error body, or the body itself.
     */
    private static String errorMessage(String body) {
        try {
            Object parsed = JSONBase.getJSONParser().parse(body);
            if (parsed instanceof Map && ((Map<?, ?>) parsed).get("message") != null) {
                return String.valueOf(((Map<?, ?>) parsed).get("message"));
            }
        } catch (RuntimeException e) {
            // not JSON: the body is the message
        }
        return body;
    }

    private static <T> T read(Response response, Class<T> type) {
        try {
            if (type == null || type == Void.class) {
                return null;
            }
            String body = response.hasEntity() ? response.readEntity(String.class) : "";
            if (type == String.class) {
                return type.cast(body);
            }
            if (body.isBlank()) {
                return null;
            }
            return JSONBase.parse(type, body);
        } catch (ProcessingException e) {
            throw new SDKException("Reading the answer failed: " + e.getMessage(), e);
        } finally {
            response.close();
        }
    }
}
