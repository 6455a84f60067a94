// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation.inventory;

import com.selvavel.rest.representation.SelvavelMediaType;

import jakarta.ws.rs.core.MediaType;

/**
 * Media types of the inventory resources.
 */
public final class InventoryMediaType {

    public static final MediaType MANAGED_OBJECT = SelvavelMediaType.vendorType("managedobject");

    public static final MediaType MANAGED_OBJECT_REFERENCE = SelvavelMediaType.vendorType("managedobjectreference");

    private InventoryMediaType() {
    }
}
