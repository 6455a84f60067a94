/*
 * Builds a new managed object for the gateway device from a caller-given name, with the gateway
 * type constant and the IsDevice fragment set.
 */
package com.selvavel.opcua.client.gateway.platform.factory;

import c8y.IsDevice;
import c8y.ua.Constants;

import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

/**
 * Builds the gateway's own device managed object.
 */
public final class ManagedObjectFactory {

    /**
     * Private, so the class is used only through its static method.
     */
    private ManagedObjectFactory() {
    }

    public static ManagedObjectRepresentation create(String name) {
        ManagedObjectRepresentation mo = new ManagedObjectRepresentation();
        mo.setName(name);
        mo.setType(Constants.GATEWAY_MO_TYPE);
        mo.set(new IsDevice());
        return mo;
    }
}
