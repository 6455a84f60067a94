// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.device;

/**
 * Status of a new device request: created PENDING_ACCEPTANCE, then ACCEPTED by a person.
 */
public enum NewDeviceStatus {
    PENDING_ACCEPTANCE, ACCEPTED
}
