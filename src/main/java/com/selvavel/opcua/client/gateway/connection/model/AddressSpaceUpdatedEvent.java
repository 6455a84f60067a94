package com.selvavel.opcua.client.gateway.connection.model;

import com.selvavel.opcua.client.gateway.ServerIdentifier;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Published after a server's address space was scanned or changed, so its device type mappings
 * are matched again.
 */
@Getter
@AllArgsConstructor
public class AddressSpaceUpdatedEvent {
    private final ServerIdentifier serverId;
}
