// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.notification;

/**
 * Receives the notifications of a subscription, and the errors while it waits for them.
 */
public interface SubscriptionListener<ID, T> {

    void onNotification(Subscription<ID> subscription, T notification);

    void onError(Subscription<ID> subscription, Throwable ex);
}
