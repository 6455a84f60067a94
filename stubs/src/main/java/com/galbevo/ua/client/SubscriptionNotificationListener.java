// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.ExtensionObject;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.builtintypes.Variant;

/**
 * Receives the notifications of a subscription.
 */
public interface SubscriptionNotificationListener {

    void onDataChange(Subscription subscription, MonitoredDataItem item, DataValue newValue);

    void onEvent(Subscription subscription, MonitoredEventItem item, Variant[] eventFields);

    /**
     * The server lost notifications it could not deliver in time.
     */
    void onBufferOverflow(Subscription subscription, UnsignedInteger sequenceNumber, ExtensionObject[] notificationData);

    /**
     * The subscription reported a bad status, or delivering a notification failed.
     */
    void onError(Subscription subscription, Object notification, Exception exception);
}
