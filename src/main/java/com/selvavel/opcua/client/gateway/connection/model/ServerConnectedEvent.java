/*
 * Event pairing a ServerIdentifier with its ClientConfig. Both are set once in the constructor and
 * exposed through Lombok getters with no setters.
 */
package com.selvavel.opcua.client.gateway.connection.model;

import c8y.ua.ClientConfig;

import com.selvavel.opcua.client.gateway.ServerIdentifier;

import lombok.Getter;

public class ServerConnectedEvent {

    @Getter
    private ServerIdentifier serverIdentifier;
    @Getter
    private ClientConfig clientConfig;

    public ServerConnectedEvent(ServerIdentifier serverIdentifier, ClientConfig clientConfig) {
        this.serverIdentifier = serverIdentifier;
        this.clientConfig = clientConfig;
    }
}
