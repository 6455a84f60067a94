// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.ExtensionObject;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.builtintypes.Variant;

/**
 * A SubscriptionNotificationListener that ignores everything; override what you need.
 */
public abstract class SubscriptionNotificationAdapter implements SubscriptionNotificationListener {

    @Override
    public void onDataChange(Subscription subscription, MonitoredDataItem item, DataValue newValue) {
    }

    @Override
    public void onEvent(Subscription subscription, MonitoredEventItem item, Variant[] eventFields) {
    }

    @Override
    public void onBufferOverflow(Subscription subscription, UnsignedInteger sequenceNumber, ExtensionObject[] notificationData) {
    }

    @Override
    public void onError(Subscription subscription, Object notification, Exception exception) {
    }
}
