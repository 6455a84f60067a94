/*
 * Event holding a single ServerIdentifier, set in the constructor and exposed through a Lombok
 * getter with no setter.
 */
package com.selvavel.opcua.client.gateway.connection.model;

import com.selvavel.opcua.client.gateway.ServerIdentifier;

import lombok.Getter;

public class ServerDisconnectedEvent {

    @Getter
    private ServerIdentifier serverIdentifier;

    public ServerDisconnectedEvent(ServerIdentifier serverIdentifier) {
        this.serverIdentifier = serverIdentifier;
    }
}
