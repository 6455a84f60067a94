/*
 * Callback contract for server-level events on an OpcuaClient: an announced shutdown with the
 * seconds remaining and a reason, a move from one server state to another, and a new status
 * reading with its status code; each callback receives the client it concerns.
 */
package com.selvavel.opcua.client.listener;

import com.selvavel.opcua.client.OpcuaClient;

import com.galbevo.ua.stack.builtintypes.LocalizedText;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.core.ServerState;
import com.galbevo.ua.stack.core.ServerStatusDataType;

public interface OpcuaClientListener {
    void onShutdown(final OpcuaClient client, final long secondsTillShutdown, final LocalizedText reason);

    void onStateChange(final OpcuaClient client, final ServerState oldState, final ServerState currentState);

    void onStatusChange(final OpcuaClient client, final ServerStatusDataType status, final StatusCode statusCode);
}
