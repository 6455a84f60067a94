// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.core.ServerState;
import com.galbevo.ua.stack.core.ServerStatusDataType;

/**
 * Told about the server status, which the client reads on every status check.
 */
public interface ServerStatusListener {

    /**
     * The server announced that it shuts down.
     */
    void onShutdown(UaClient client, long secondsTillShutdown, LocalizedText shutdownReason);

    /**
     * The server state changed; CommunicationFault means the status could not be read.
     */
    void onStateChange(UaClient client, ServerState oldState, ServerState newState);

    /**
     * Every status check: the status read (null when the read failed) and the read's status code.
     */
    void onStatusChange(UaClient client, ServerStatusDataType status, StatusCode statusCode);
}
