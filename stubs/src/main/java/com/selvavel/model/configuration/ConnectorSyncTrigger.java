// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.model.configuration;

/**
 * What started a connector sync. No caller names a value, so it has none.
 */
public enum ConnectorSyncTrigger {
}
