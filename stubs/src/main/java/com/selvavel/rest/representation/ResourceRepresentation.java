// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.rest.representation;

/**
 * Marker of objects that are sent to or read from the platform's REST resources.
 */
public interface ResourceRepresentation {
}
