/*
 * Event carrying only the device username, published once the inventory answers OK.
 */
package com.selvavel.opcua.client.gateway.platform.model;

public final class PlatformConnectionReadyEvent extends BasePlatformEvent {
    
        public PlatformConnectionReadyEvent(final String currentUser) {
            super(currentUser);
        }
    
    
}
