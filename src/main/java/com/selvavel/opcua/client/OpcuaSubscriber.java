/*
 * Turns configuration objects into OPC UA subscriptions and monitored items on a UaClient, and
 * later adds items to or removes items from a subscription that is looked up by its id. subscribe
 * builds a Subscription and attaches a notification adapter and an alive adapter, both of which
 * relay library callbacks to the caller's listener. It then builds items through the data or event
 * builder, chosen by each config's runtime type, and hands the whole subscription to the client in
 * one call. unsubscribe, addMonitoredItems and removeMonitoredItems look the subscription up on
 * the client first, so they need an earlier successful subscribe on the same client. Library
 * service and status failures are wrapped in OpcuaClientException, and a subscription that is
 * missing or invalid on the server surfaces as SubscriptionNotFoundException.
 */
package com.selvavel.opcua.client;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.exception.SubscriptionNotFoundException;
import com.selvavel.opcua.client.listener.OpcuaSubscriptionNotificationListener;
import com.selvavel.opcua.client.model.MonitoredDataItemConfig;
import com.selvavel.opcua.client.model.MonitoredEventItemConfig;
import com.selvavel.opcua.client.model.MonitoredItemConfig;
import com.selvavel.opcua.client.model.SubscriptionConfig;
import com.selvavel.opcua.client.model.SubscriptionResult;
import com.galbevo.ua.MonitoredItemBase;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.client.MonitoredDataItem;
import com.galbevo.ua.client.MonitoredEventItem;
import com.galbevo.ua.client.MonitoredItem;
import com.galbevo.ua.client.Subscription;
import com.galbevo.ua.client.SubscriptionAliveAdapter;
import com.galbevo.ua.client.SubscriptionNotificationAdapter;
import com.galbevo.ua.client.UaClient;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.ExtensionObject;
import com.galbevo.ua.stack.builtintypes.StatusCode;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.builtintypes.Variant;
import com.galbevo.ua.stack.core.MonitoringMode;
import com.galbevo.ua.stack.core.StatusCodes;
import com.galbevo.ua.stack.core.TimestampsToReturn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Builds OPC UA subscriptions and monitored items and forwards every library callback to one
 * OpcuaSubscriptionNotificationListener.
 */
@Component
class OpcuaSubscriber {

    private static final Logger log = LoggerFactory.getLogger(OpcuaSubscriber.class);

    /**
     * Spring injects both builders into fields, and each build(config, client) call turns one item
     * config into a library MonitoredItem.
     */
    @Autowired
    private OpcuaEventItemBuilder eventItemBuilder;

    @Autowired
    private OpcuaDataItemBuilder dataItemBuilder;

    /**
     * Returns the new subscription id and the client handle of each item on the subscription the
     * client returns. The listener is captured by the two adapters registered below, and every
     * callback those adapters receive is forwarded to it.
     */
    SubscriptionResult subscribe(UaClient client, SubscriptionConfig subscriptionConfig,
                                 OpcuaSubscriptionNotificationListener notificationListener) throws OpcuaClientException {
        try {
            // Settings and listeners are applied to this local object before it is handed to the
            // client further down.
            final Subscription subscription = new Subscription();
            // Reporting is the default when no mode is configured.
            subscription.setMonitoringMode(Objects.isNull(subscriptionConfig.getMode()) ? MonitoringMode.Reporting : subscriptionConfig.getMode());
            subscription.setPublishingInterval(subscriptionConfig.getPublishingIntervalMils(), TimeUnit.MILLISECONDS);
            // Both source and server timestamps are requested for every notification.
            subscription.setTimestampsToReturn(TimestampsToReturn.Both);

            // Optional settings are applied only when configured, so the library defaults stay
            // otherwise.
            if (Objects.nonNull(subscriptionConfig.getKeepAliveCount())) {
                subscription.setMaxKeepAliveCount(subscriptionConfig.getKeepAliveCount());
            }
            if (Objects.nonNull(subscriptionConfig.getLifetimeCount())) {
                subscription.setLifetimeCount(subscriptionConfig.getLifetimeCount());
            }
            if (Objects.nonNull(subscriptionConfig.getNotificationBufferSize())) {
                subscription.setNotificationBufferSize(subscriptionConfig.getNotificationBufferSize());
            }
            // Unlike the optional settings above, this flag is always set from the config.
            subscription.setRecreateFailedItems(subscriptionConfig.doRecreateFailedItems());

            // register notification listener
            subscription.addNotificationListener(new SubscriptionNotificationAdapter() {

                // The node id is passed in its string form, so the listener receives text rather
                // than the library's node id type.
                @Override
                public void onDataChange(Subscription subscription, MonitoredDataItem monitoredDataItem,
                                         DataValue dataValue) {
                    // The listener matches notifications to items by client handle, the same value
                    // returned in the result.
                    notificationListener.onDataChanged(monitoredDataItem.getNodeId().toString(),
                            monitoredDataItem.getClientHandle(), dataValue);
                }

                // Errors are keyed by subscription id rather than by item handle, and the raw
                // notification object is passed through unchanged.
                @Override
                public void onError(Subscription subscription, Object notification, Exception exception) {
                    notificationListener.onError(subscription.getSubscriptionId(), notification, exception);
                }

                // The sequence number and the raw notification data go to the listener as
                // received, with no local handling of the overflow.
                @Override
                public void onBufferOverflow(Subscription subscription, UnsignedInteger sequenceNumber,
                                             ExtensionObject[] notificationData) {
                    notificationListener.onBufferOverflow(subscription.getSubscriptionId(), sequenceNumber, notificationData);
                }

                // Argument order differs from onDataChanged: the subscription id and client handle
                // come before the node id string.
                @Override
                public void onEvent(Subscription subscription, MonitoredEventItem eventItem, Variant[] attributes) {
                    notificationListener.onEvent(subscription.getSubscriptionId(), eventItem.getClientHandle(),
                            eventItem.getNodeId().toString(), attributes);
                }

            });

            // register subscription keep-alive listener
            subscription.addAliveListener(new SubscriptionAliveAdapter() {

                // Runs after the client has created the subscription; the item list is only
                // logged, and only the subscription id reaches the listener.
                @Override
                public void onAfterCreate(Subscription createdSubscription) {
                    log.info("Created subscription: {}, monitor items: {}", createdSubscription.getSubscriptionId(), createdSubscription.getItems());
                    notificationListener.onSubscriptionCreated(createdSubscription.getSubscriptionId());
                }

                // Logged at debug level because this fires on every keep-alive.
                public void onAlive(Subscription subscription) {
                    log.debug("Subscription alive: {}", subscription.getSubscriptionId());
                    notificationListener.onAlive(subscription.getSubscriptionId());
                };

                // Logged at warn level, unlike the debug-level keep-alive, and forwarded with only
                // the subscription id.
                public void onTimeout(Subscription subscription) {
                    log.warn("Subscription timed out: {}", subscription.getSubscriptionId());
                    notificationListener.onSubscriptionTimeout(subscription.getSubscriptionId());
                };
            });

            // The result is filled only after addSubscription returns, so a failure throws before
            // any partial result can be returned.
            SubscriptionResult result = new SubscriptionResult();

            // register new items
            // A list keeps the configuration order, which the returned item ids must follow.
            Collection<MonitoredItem> subscriptionItems = new ArrayList<>();
            // A null or empty list still creates the subscription, just with no items.
            if (!CollectionUtils.isEmpty(subscriptionConfig.getSubscriptions())) {
                // The data config check runs first, so a config that matched both types would be
                // built as a data item.
                for (MonitoredItemConfig itemConfig : subscriptionConfig.getSubscriptions()) {
                    MonitoredItem item = null;
                    if (itemConfig instanceof MonitoredDataItemConfig) {
                        item = dataItemBuilder.build((MonitoredDataItemConfig) itemConfig, client);
                    } else if (itemConfig instanceof MonitoredEventItemConfig) {
                        item = eventItemBuilder.build((MonitoredEventItemConfig) itemConfig, client);
                    }
                    // Configurations that are neither data nor event items produce no item and are
                    // skipped without notice.
                    if (!Objects.isNull(item)) {
                        subscriptionItems.add(item);
                    }
                }
                // Every built item is attached to the local subscription in one batch before the
                // subscription reaches the client.
                subscription.addItems(subscriptionItems.toArray(new MonitoredItem[0]));
            }

            // add subscription to the client
            final Subscription subscribed = client.addSubscription(subscription);
            result.setSubscriptionId(subscribed.getSubscriptionId());
            // getItems may be null when no items were registered.
            if (!Objects.isNull(subscribed.getItems())) {
                // For example, two data configs, one event config and one unrecognised config give
                // three handles here, provided the client reports all three built items.
                Stream.of(subscribed.getItems())
                        .forEach(item -> result.addItemId(item.getClientHandle()));
            }

            return result;
        } catch (ServiceException | StatusException e) {
            throw new OpcuaClientException("Unable to add subscription", e);
        }
    }

    /**
     * Looks the subscription up on this client; an unknown id throws SubscriptionNotFoundException
     * before removeSubscription is ever called.
     */
    void unsubscribe(UaClient client, UnsignedInteger subscriptionId) throws OpcuaClientException {
        try {
            final Subscription subscription = client.getSubscriptionById(subscriptionId);
            if (Objects.isNull(subscription)) {
                throw new SubscriptionNotFoundException("Subscription not found by ID: " + subscriptionId);
            }
            final StatusCode statusCode = client.removeSubscription(subscription);
            // Only a bad status fails; good and uncertain removals are logged as success.
            if (statusCode.isBad()) {
                throw new OpcuaClientException(
                        String.format("Subscription removal returned bad status: %s, description: %s",
                                statusCode.getValue(), statusCode.getDescription()));
            }
            log.info("Subscription {} removed", subscriptionId);
        } catch (final ServiceException ex) {
            throw new OpcuaClientException("Unable to remove subscription", ex);
        }
    }

    /**
     * Returns the client handles of the items built, in configuration order. Skipped
     * configurations have no entry, so the list can be shorter than the input.
     */
    List<UnsignedInteger> addMonitoredItems(UaClient client, UnsignedInteger subscriptionId, List<MonitoredItemConfig> monitoredItemConfigs) throws OpcuaClientException {
        try {
            // Unlike subscribe, this works on a subscription the client already holds, so the new
            // items join a live subscription.
            final Subscription subscription = client.getSubscriptionById(subscriptionId);
            if (Objects.isNull(subscription)) {
                throw new SubscriptionNotFoundException("Subscription not found by ID: " + subscriptionId);
            }
            // Capacity is sized to the input even though unrecognised configs are dropped, so the
            // list may end up shorter than its capacity.
            List<MonitoredItem> items = new ArrayList<>(monitoredItemConfigs.size());
            for (MonitoredItemConfig itemConfig : monitoredItemConfigs) {
                MonitoredItem item = null;
                // Type dispatch matches subscribe: data configs go to the data builder, event
                // configs go to the event builder, and anything else yields null.
                if (itemConfig instanceof MonitoredDataItemConfig) {
                    item = dataItemBuilder.build((MonitoredDataItemConfig) itemConfig, client);
                } else if (itemConfig instanceof MonitoredEventItemConfig) {
                    item = eventItemBuilder.build((MonitoredEventItemConfig) itemConfig, client);
                }
                if (!Objects.isNull(item)) {
                    items.add(item);
                }
            }
            // The returned handles are read from the items as built here, not from the
            // subscription after addItems, so they keep the order of the input list.
            final MonitoredItem[] itemsToAdd = items.toArray(new MonitoredItem[0]);
            subscription.addItems(items.toArray(new MonitoredItem[0]));
            return Stream.of(itemsToAdd)
                    .map(MonitoredItemBase::getClientHandle)
                    .collect(Collectors.toList());
        } catch (ServiceException e) {
            // Bad_SubscriptionIdInvalid means the server no longer knows the subscription, so it
            // is reported the same way as a subscription missing on the client.
            if (!Objects.isNull(e.getServiceResult())
                    && StatusCodes.Bad_SubscriptionIdInvalid.equals(e.getServiceResult().getValue())) {
                throw new SubscriptionNotFoundException("Invalid subscription: " + subscriptionId);
            }
            throw new OpcuaClientException("Unable to remove monitored item", e);
        } catch (StatusException e) {
            throw new OpcuaClientException("Unable to remove monitored item", e);
        }
    }

    /**
     * Unknown item ids are logged and skipped; removeItems runs only when at least one item was
     * found, so an all-unknown list does nothing.
     */
    void removeMonitoredItems(UaClient client, UnsignedInteger subscriptionId, List<UnsignedInteger> monitoredItemIds) throws OpcuaClientException {
        try {
            // The id must belong to a subscription this client holds; otherwise no item lookup
            // happens at all.
            final Subscription subscription = client.getSubscriptionById(subscriptionId);
            if (Objects.isNull(subscription)) {
                throw new SubscriptionNotFoundException("Subscription not found with ID: " + subscriptionId);
            }
            // Items are resolved by their client handle through getItem, the same value that
            // subscribe and addMonitoredItems return as item ids.
            List<MonitoredItemBase> items = new ArrayList<>(monitoredItemIds.size());
            for (UnsignedInteger itemId : monitoredItemIds) {
                // A null result is treated as an unknown id. For example, ids [5, 9] where only 5
                // exists remove item 5 and log a warning for 9.
                MonitoredItemBase item = subscription.getItem(itemId);
                if (!Objects.isNull(item)) {
                    items.add(item);
                } else {
                    log.warn("Ignored removing item with ID: {} as it cannot be found", itemId);
                }
            }
            if (!CollectionUtils.isEmpty(items)) {
                // All found items are removed in one batch call rather than one at a time.
                subscription.removeItems(items.toArray(new MonitoredItemBase[0]));
            }
        } catch (ServiceException e) {
            // The same mapping as in addMonitoredItems: a subscription the server has dropped
            // surfaces as SubscriptionNotFoundException.
            if (!Objects.isNull(e.getServiceResult())
                    && StatusCodes.Bad_SubscriptionIdInvalid.equals(e.getServiceResult().getValue())) {
                throw new SubscriptionNotFoundException("Invalid subscription: " + subscriptionId);
            }
            throw new OpcuaClientException("Unable to remove monitored item", e);
        } catch (StatusException e) {
            throw new OpcuaClientException("Unable to remove monitored item", e);
        }
    }

}
