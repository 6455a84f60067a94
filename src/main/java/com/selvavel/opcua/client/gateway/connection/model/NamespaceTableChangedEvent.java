package com.selvavel.opcua.client.gateway.connection.model;

import com.selvavel.opcua.client.gateway.ServerIdentifier;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Published when a server's namespace table differs from the one stored on its managed object, so
 * its subscriptions are applied again.
 */
@Getter
@AllArgsConstructor
public class NamespaceTableChangedEvent {
    private final ServerIdentifier serverId;
}
