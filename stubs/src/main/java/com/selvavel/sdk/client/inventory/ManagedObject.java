// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.inventory;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;

/**
 * One managed object of the inventory, by id.
 */
public class ManagedObject {

    private final InventoryApi inventoryApi;
    private final GId id;

    public ManagedObject(InventoryApi inventoryApi, GId id) {
        this.inventoryApi = inventoryApi;
        this.id = id;
    }

    public ManagedObjectRepresentation get() throws SDKException {
        return inventoryApi.get(id);
    }
}
