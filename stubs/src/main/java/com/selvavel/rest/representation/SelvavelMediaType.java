// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation;

import jakarta.ws.rs.core.MediaType;

/**
 * Media types of the platform's resources. The no-argument form is plain application/json.
 */
public class SelvavelMediaType extends MediaType {

    private static final String VENDOR_PREFIX = "vnd.com.selvavel.";

    public SelvavelMediaType() {
        super("application", "json");
    }

    public SelvavelMediaType(String type, String subtype) {
        super(type, subtype);
    }

    /**
     * A vendor type such as application/vnd.com.selvavel.managedobject+json.
     */
    public static MediaType vendorType(String name) {
        return new SelvavelMediaType("application", VENDOR_PREFIX + name + "+json");
    }
}
