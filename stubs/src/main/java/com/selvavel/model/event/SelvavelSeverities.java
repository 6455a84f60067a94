// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.event;

/**
 * Alarm severities, from the most to the least severe.
 */
public enum SelvavelSeverities implements Severity {
    CRITICAL, MAJOR, MINOR, WARNING
}
