package com.selvavel.opcua.client.gateway.platform.model;

import com.selvavel.sdk.client.Platform;

/**
 * Published once the device platform is built; carries the platform and the device username.
 */
public class PlatformConfiguredEvent extends BasePlatformEvent {

        private final Platform platform;

        public PlatformConfiguredEvent(final Platform platform, final String currentUser) {
            super(currentUser);
            this.platform = platform;
        }

        public Platform getPlatform() {
            return platform;
        }
    
    
}
