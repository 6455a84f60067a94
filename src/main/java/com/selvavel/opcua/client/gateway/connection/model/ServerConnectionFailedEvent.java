/*
 * Event pairing a ServerIdentifier with a message string. Both are set in the constructor and have
 * Lombok getters but no setters.
 */
package com.selvavel.opcua.client.gateway.connection.model;

import com.selvavel.opcua.client.gateway.ServerIdentifier;

import lombok.Getter;

public class ServerConnectionFailedEvent {

    @Getter
    private ServerIdentifier serverIdentifier;

    @Getter
    private String message;

    public ServerConnectionFailedEvent(ServerIdentifier serverIdentifier, String message) {
        this.serverIdentifier = serverIdentifier;
        this.message = message;
    }
}
