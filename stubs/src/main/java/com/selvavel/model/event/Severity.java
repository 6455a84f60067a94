// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.event;

/**
 * Implemented by SelvavelSeverities; lets severities be typed through this interface, as
 * AlarmStatus does for alarm statuses.
 */
public interface Severity {
}
