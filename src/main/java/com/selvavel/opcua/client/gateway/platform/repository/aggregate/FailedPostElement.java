/*
 * Holds one HTTP POST that could not be delivered: server id, endpoint, header map and body text.
 * The no-argument constructor plus setters let the ObjectMapper in FailedPostsElementQueue rebuild
 * an element from a stored event entry.
 */
package com.selvavel.opcua.client.gateway.platform.repository.aggregate;

import java.util.Map;

public class FailedPostElement {
    private String serverId;
    private String endPoint;
    private Map<String, String> headers;
    /**
     * Request body kept as plain text; a retry wraps it in a StringEntity before posting.
     */
    private String httpEntity;

    public String getServerId() {
        return serverId;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getHttpEntity() {
        return httpEntity;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setHttpEntity(String httpEntity) {
        this.httpEntity = httpEntity;
    }

    public FailedPostElement() {
    }

    public FailedPostElement(String serverId, String endPoint, Map<String, String> headers, String httpEntity) {
        this.serverId = serverId;
        this.endPoint = endPoint;
        this.headers = headers;
        this.httpEntity = httpEntity;
    }
}
