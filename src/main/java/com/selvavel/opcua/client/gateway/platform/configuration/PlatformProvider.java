/*
 * Holds the Platform client set by configuration events and, once one is set, waits until its
 * inventory resource answers OK before announcing that the connection is ready. get,
 * isCredentialsAvailable and isPlatformConfigured all depend on whether the held platform is
 * non-null, so they change together when onPlatformConfigured or setPlatform stores one.
 */
package com.selvavel.opcua.client.gateway.platform.configuration;

import com.selvavel.opcua.client.gateway.platform.model.PlatformConfiguredEvent;
import com.selvavel.opcua.client.gateway.platform.model.PlatformConnectionReadyEvent;
import com.selvavel.rest.representation.SelvavelMediaType;
import com.selvavel.sdk.client.Platform;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import jakarta.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class PlatformProvider {

    private static final Logger log = LoggerFactory.getLogger(PlatformProvider.class);

    /**
     * Milliseconds between availability checks; the property overrides the 10000 fallback, and the
     * setter can change it after startup.
     */
    @Value("${gateway.platform.platformAvailCheckRetryDelay:10000}")
    private Integer platformAvailCheckRetryDelay = 10000;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    protected final String inventoryResource = "/inventory";

    private Platform platform;

    /**
     * Fails fast with IllegalStateException instead of returning null before any platform has been
     * stored.
     */
    public Platform get() {
        if (!isCredentialsAvailable()) {
            throw new IllegalStateException("Credentials are not available yet.");
        }
        return platform;
    }

    public boolean isCredentialsAvailable() {
        return platform != null;
    }

    public boolean isPlatformConfigured() {
        return platform != null;
    }

	/**
	 * A null platform in the event keeps the one already held. While the inventory check fails,
	 * this sleeps for the retry delay and checks again, so the check repeats
	 * until it succeeds. The ready event is published only after an OK answer.
	 */
	@EventListener(PlatformConfiguredEvent.class)
	public void onPlatformConfigured(PlatformConfiguredEvent platformConfiguredEvent) throws InterruptedException {
		if (Objects.nonNull(platformConfiguredEvent.getPlatform())) {
			platform = platformConfiguredEvent.getPlatform();
		}

		while (!isPlatformAvailable()) {
			log.warn("Platform currently does not seem to be reachable at {}. ", inventoryResource);
			// An interrupt during this sleep throws InterruptedException out of the listener, so
			// the ready event is not published.
			TimeUnit.MILLISECONDS.sleep(platformAvailCheckRetryDelay);
		}
		log.info("Platform is up!");
		// The user name comes from the current event, even when the platform itself was kept from
		// an earlier one.
		eventPublisher.publishEvent(new PlatformConnectionReadyEvent(platformConfiguredEvent.getUserName()));
    }

    /**
     * Reports true only for an exact OK status on the inventory resource; a missing platform, any
     * other status, or any exception thrown by the request counts as unavailable and is logged
     * rather than rethrown.
     */
    protected boolean isPlatformAvailable() {
        if (Objects.isNull(platform)) {
            return false;
        }
        try {
            final Response.Status status = platform.rest().getStatus(inventoryResource, new SelvavelMediaType());
            return status.equals(Response.Status.OK);
        } catch (Exception e) {
            log.warn("Error caught when checking platform availability: {}", e.getMessage());
            log.debug("Full stack exception : {}", e);
            return false;
        }
    }

	public void setPlatformAvailCheckRetryDelay(Integer platformAvailCheckRetryDelay) {
		this.platformAvailCheckRetryDelay = platformAvailCheckRetryDelay;
	}

	void setPlatform(Platform platform) {
		this.platform = platform;
	}

}
