/*
 * Callback contract for the life of a subscription: its creation, keep-alive and timeout, data
 * changes and events keyed by client handle, buffer overflow, and errors.
 */
package com.selvavel.opcua.client.listener;

import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.ExtensionObject;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.builtintypes.Variant;

public interface OpcuaSubscriptionNotificationListener {
    /**
     * The subscription id arrives here as a String, while every other callback in this interface
     * takes an UnsignedInteger.
     */
    void onDataChanged(final String subscriptionId, final UnsignedInteger clientHandle, final DataValue value);

    void onBufferOverflow(final UnsignedInteger subscriptionId, final UnsignedInteger clientHandle, final ExtensionObject[] event);

    void onError(final UnsignedInteger subscriptionId, final Object ob, final Exception e);

    void onSubscriptionCreated(final UnsignedInteger subscriptionId);

    void onSubscriptionTimeout(final UnsignedInteger subscriptionId);

    void onAlive(final UnsignedInteger subscriptionId);

    void onEvent(final UnsignedInteger subscriptionId, final UnsignedInteger clientHandle, final String nodeId, final Variant[] eventFields);
}
