package com.selvavel.opcua.client.gateway.platform.model;

/**
 * Published once the device platform is built; carries the device username.
 */
public class PlatformConfiguredEvent extends BasePlatformEvent {
    
        public PlatformConfiguredEvent(final String currentUser) {
            super(currentUser);
        }
    
    
}
