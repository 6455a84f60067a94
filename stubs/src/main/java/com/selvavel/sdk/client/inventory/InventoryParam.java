// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.inventory;

import com.selvavel.sdk.client.QueryParam;

/**
 * Query parameters of a single managed object request.
 */
public final class InventoryParam {

    private InventoryParam() {
    }

    /**
     * Include the references to the child devices.
     */
    public static QueryParam withChildren() {
        return new QueryParam(() -> "withChildren", "true");
    }

    /**
     * Include the references to the device parents.
     */
    public static QueryParam withParents() {
        return new QueryParam(() -> "withParents", "true");
    }
}
