// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.stack.application;

import com.galbevo.ua.stack.builtintypes.NodeId;

/**
 * The client's current session with the server.
 */
public class Session {

    private final NodeId sessionId;
    private final String sessionName;

    public Session(NodeId sessionId, String sessionName) {
        this.sessionId = sessionId;
        this.sessionName = sessionName;
    }

    public NodeId getSessionId() {
        return sessionId;
    }

    public String getSessionName() {
        return sessionName;
    }

    @Override
    public String toString() {
        return "Session(" + sessionId + ", " + sessionName + ")";
    }
}
