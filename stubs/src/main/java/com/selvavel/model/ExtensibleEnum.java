// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model;

/**
 * Marker of enums that may be extended by other enums of the same role (alarm statuses).
 */
public interface ExtensibleEnum {

    String name();
}
