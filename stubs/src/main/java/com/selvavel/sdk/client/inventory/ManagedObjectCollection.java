// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.inventory;

import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.PagedCollectionResource;
import com.selvavel.sdk.client.RestConnector;

/**
 * Managed objects matching a filter, by pages.
 */
public class ManagedObjectCollection
        extends PagedCollectionResource<ManagedObjectRepresentation, PagedManagedObjectCollectionRepresentation> {

    public ManagedObjectCollection(RestConnector rest, InventoryFilter filter) {
        super(rest, InventoryApiImpl.MANAGED_OBJECTS, filter, PagedManagedObjectCollectionRepresentation.class);
    }
}
