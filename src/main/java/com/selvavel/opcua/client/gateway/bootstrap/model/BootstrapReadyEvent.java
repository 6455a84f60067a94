/*
 * Event carrying the gateway device's managed-object representation. The device is set once in the
 * constructor and read through a getter, since there is no setter.
 */
package com.selvavel.opcua.client.gateway.bootstrap.model;

import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

public class BootstrapReadyEvent {
    private ManagedObjectRepresentation gatewayDevice;

    public BootstrapReadyEvent(ManagedObjectRepresentation gatewayDevice) {
        this.gatewayDevice = gatewayDevice;
    }

    public ManagedObjectRepresentation getGatewayDevice() {
        return gatewayDevice;
    }
}
