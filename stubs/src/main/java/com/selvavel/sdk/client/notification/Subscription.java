// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.notification;

/**
 * A running subscription for one object.
 */
public interface Subscription<ID> {

    ID getObject();

    void unsubscribe();
}
