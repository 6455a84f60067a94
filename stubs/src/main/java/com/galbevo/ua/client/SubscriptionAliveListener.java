// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

/**
 * Told whether a subscription is alive.
 */
public interface SubscriptionAliveListener {

    /**
     * The subscription was created on the server, also again (with a new id) after it was lost.
     */
    void onAfterCreate(Subscription subscription);

    /**
     * A publish response (notifications or keep-alive) arrived.
     */
    void onAlive(Subscription subscription);

    /**
     * No publish response arrived within the keep-alive time.
     */
    void onTimeout(Subscription subscription);
}
