// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

/**
 * A SubscriptionAliveListener that ignores everything; override what you need.
 */
public abstract class SubscriptionAliveAdapter implements SubscriptionAliveListener {

    @Override
    public void onAfterCreate(Subscription subscription) {
    }

    @Override
    public void onAlive(Subscription subscription) {
    }

    @Override
    public void onTimeout(Subscription subscription) {
    }
}
