/*
 * Checked exception whose message names the ID of a server that is not connected.
 */
package com.selvavel.opcua.client.gateway.exception;

public class ServerNotConnectedException extends Exception {

    public ServerNotConnectedException(String serverId) {
        super("Server with ID: " + serverId + " is not connected!");
    }
}
