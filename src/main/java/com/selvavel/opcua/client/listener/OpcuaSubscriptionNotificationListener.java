package com.selvavel.opcua.client.listener;

import org.opcfoundation.ua.builtintypes.DataValue;
import org.opcfoundation.ua.builtintypes.ExtensionObject;
import org.opcfoundation.ua.builtintypes.UnsignedInteger;
import org.opcfoundation.ua.builtintypes.Variant;

public interface OpcuaSubscriptionNotificationListener {
    /**
     * Unlike the other callbacks, this one takes the subscription id as a String, not an
     * UnsignedInteger; implementations keyed by id must convert between the two.
     */
    void onDataChanged(final String subscriptionId, final UnsignedInteger clientHandle, final DataValue value);

    void onBufferOverflow(final UnsignedInteger subscriptionId, final UnsignedInteger clientHandle, final ExtensionObject[] event);

    void onError(final UnsignedInteger subscriptionId, final Object ob, final Exception e);

    void onSubscriptionCreated(final UnsignedInteger subscriptionId);

    void onSubscriptionTimeout(final UnsignedInteger subscriptionId);

    void onAlive(final UnsignedInteger subscriptionId);

    void onEvent(final UnsignedInteger subscriptionId, final UnsignedInteger clientHandle, final String nodeId, final Variant[] eventFields);
}
