/*
 * Builds external identity objects and lookup IDs for a device identifier, each tagged with the
 * same fixed type so records created here match lookups made here.
 */
package com.selvavel.opcua.client.gateway.platform.factory;

import com.selvavel.model.ID;
import com.selvavel.rest.representation.identity.ExternalIDRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

public final class IdentityFactory {

    public static final String TYPE = "c8y_Serial";

    /**
     * Delegates to the one-argument overload, then attaches the managed object that the identity
     * points to.
     */
    public static ExternalIDRepresentation create(String identifier, ManagedObjectRepresentation managedObject) {
        ExternalIDRepresentation id = create(identifier);
        id.setManagedObject(managedObject);
        return id;
    }

    public static ExternalIDRepresentation create(String identifier) {
        ExternalIDRepresentation id = new ExternalIDRepresentation();
        id.setType(TYPE);
        id.setExternalId(identifier);
        return id;
    }

    public static ID createID(String identifier) {
        return new ID(TYPE, identifier);
    }
}
