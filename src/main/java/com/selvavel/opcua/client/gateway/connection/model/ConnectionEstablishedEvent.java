/*
 * Immutable event carrying a server id, a session NodeId and a sessionChanged flag. All three are
 * fixed at construction and exposed only through read-only accessors, so listeners cannot alter
 * what they receive.
 */
package com.selvavel.opcua.client.gateway.connection.model;

import com.galbevo.ua.stack.builtintypes.NodeId;

public class ConnectionEstablishedEvent {

    private String serverId;
    private NodeId sessionId;
    private boolean sessionChanged;

    public ConnectionEstablishedEvent(String serverId, NodeId sessionId, boolean sessionChanged) {
        this.serverId = serverId;
        this.sessionId = sessionId;
        this.sessionChanged = sessionChanged;
    }

    public String getServerId() {
        return serverId;
    }

    public NodeId getSessionId() {
        return sessionId;
    }

    public boolean isSessionChanged() {
        return sessionChanged;
    }
}
