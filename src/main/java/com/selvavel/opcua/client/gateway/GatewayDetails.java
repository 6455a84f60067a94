/*
 * Serializable holder for a gateway's general configuration, its device managed object, its server
 * identifiers and an initialization flag. Lombok generates the accessors, equals, hashCode,
 * toString and a builder.
 */
package com.selvavel.opcua.client.gateway;

import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import java.io.Serializable;
import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
public class GatewayDetails implements Serializable {
    private final GatewayGeneralConfiguration generalConfiguration;
    /**
     * Left out of the generated toString, so logging the details doesn't print the whole device
     * object.
     */
    @ToString.Exclude
    private ManagedObjectRepresentation gatewayDevice;
    private Collection<ServerIdentifier> serverIdentifiers;
    private boolean fullyInitialized;

    /**
     * The list is created lazily as a CopyOnWriteArrayList, so readers iterating it see a snapshot
     * while servers are added or removed. Duplicates are not checked.
     */
    void addServer(ServerIdentifier serverIdentifier) {
        if (Objects.isNull(serverIdentifiers)) {
            serverIdentifiers = new CopyOnWriteArrayList<>();
        }
        serverIdentifiers.add(serverIdentifier);
    }

    boolean removeServer(ServerIdentifier serverIdentifier) {
        if (Objects.isNull(serverIdentifiers)) {
            return false;
        }
        return serverIdentifiers.remove(serverIdentifier);
    }

    /**
     * Unlike addServer and removeServer, this does not create the list, so serverIdentifiers must
     * already have been set by the builder or by an earlier addServer.
     */
    public void clearServerIdentifiers() {
        serverIdentifiers.clear();
    }
}
