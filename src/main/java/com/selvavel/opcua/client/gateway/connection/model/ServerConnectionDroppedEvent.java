/*
 * Event carrying only a server id string, which is set at construction and read through its
 * getter.
 */
package com.selvavel.opcua.client.gateway.connection.model;

public class ServerConnectionDroppedEvent {

    private String serverId;

    public ServerConnectionDroppedEvent(String serverId) {
        this.serverId = serverId;
    }

    public String getServerId() {
        return serverId;
    }
}
