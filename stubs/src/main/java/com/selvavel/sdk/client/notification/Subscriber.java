// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.notification;

/**
 * Delivers notifications about objects (e.g. the operations of a device) to listeners.
 */
public interface Subscriber<ID, T> {

    Subscription<ID> subscribe(ID object, SubscriptionListener<ID, T> listener);

    /**
     * Ends every subscription of this subscriber.
     */
    void disconnect();
}
