/*
 * Keeps the OPC UA subscription of each connected server in step with the gateway's mapping data.
 * applySubscriptions turns data or event subscription data into monitored item configs. It adds
 * them to the server's stored subscription, or creates that subscription, and records the
 * resulting items in the subscription repository. The remove methods drop items from the
 * repository first, then delete the matching monitored items on the server, and unsubscribe once
 * the repository no longer reports a subscription id for that server. Each created subscription
 * gets a listener that republishes notifications as application events, raises and clears server
 * alarms, and runs a background loop that disconnects the server when the subscription looks lost.
 */
package com.selvavel.opcua.client.gateway.subscription;

import c8y.ua.data.SubscriptionParameters;

import com.selvavel.model.event.SelvavelAlarmStatuses;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.exception.SubscriptionNotFoundException;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.mappings.model.DataMappingParameters;
import com.selvavel.opcua.client.gateway.mappings.model.EventMappingParameters;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueAbnormalStatusCodeEvent;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.subscription.model.BaseSubscriptionData;
import com.selvavel.opcua.client.gateway.subscription.model.DataChangedEvent;
import com.selvavel.opcua.client.gateway.subscription.model.EventReceivedEvent;
import com.selvavel.opcua.client.gateway.subscription.model.EventSubscribedItem;
import com.selvavel.opcua.client.gateway.subscription.model.NodeEventTypeId;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedItem;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedItemId;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionData;
import com.selvavel.opcua.client.gateway.subscription.model.SubscriptionEventData;
import com.selvavel.opcua.client.gateway.subscription.repository.SubscriptionRepository;
import com.selvavel.opcua.client.listener.OpcuaSubscriptionNotificationListener;
import com.selvavel.opcua.client.model.MonitoredDataItemConfig;
import com.selvavel.opcua.client.model.MonitoredEventItemConfig;
import com.selvavel.opcua.client.model.MonitoredItemConfig;
import com.selvavel.opcua.client.model.SubscriptionConfig;
import com.selvavel.opcua.client.model.SubscriptionResult;
import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;
import com.selvavel.sdk.client.alarm.AlarmFilter;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.ExtensionObject;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.builtintypes.Variant;
import com.galbevo.ua.stack.common.ServiceResultException;
import com.galbevo.ua.stack.core.DataChangeTrigger;
import com.galbevo.ua.stack.core.DeadbandType;
import com.galbevo.ua.stack.core.MonitoringMode;
import com.galbevo.ua.stack.utils.NumericRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Primary;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component("uaSubscriptionService")
@Primary
public class UaSubscriptionService implements SubscriptionService {
    private static final Logger log = LoggerFactory.getLogger(UaSubscriptionService.class);

    /**
     * Severity given to every alarm the listener raises for a buffer overflow, a subscription
     * error or a timeout.
     */
    private static final String SERVER_SUBSCRIPTION_ERROR_ALARM_SEVERITY = "MAJOR";

    /**
     * Multiplier on reportingRate times lifetimeCount that sets how long the monitor loop waits
     * after a timeout before disconnecting; with the defaults, 100 × 600 × 1.5 gives 90000 ms.
     */
    private static final Double RELATIVE_ALIVENESS_RATIO = 1.5;

    /**
     * Publishing interval in milliseconds for new subscriptions; it also scales the monitor loop's
     * disconnect deadline, so changing it changes both.
     */
    @Value("${gateway.subscription.reportingRate:100}")
    private Long reportingRate;

    @Value("${gateway.subscription.maxKeepAliveCount:200}")
    private Long maxKeepAliveCount;

    /**
     * Lifetime count for new subscriptions; it is also a factor of the monitor loop's disconnect
     * deadline.
     */
    @Value("${gateway.subscription.lifetimeCount:600}")
    private Long lifetimeCount;

    @Value("${gateway.subscription.notificationBufferSize:500}")
    private Integer notificationBufferSize;

    /**
     * Only forwarded into SubscriptionConfig; this class reads it nowhere else.
     */
    @Value("${gateway.subscription.recreateFailedItems:false}")
    private Boolean recreateFailedItems;

    @Autowired
    private ConnectionManager connectionManager;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private AlarmRepository alarmRepository;

    @Autowired
    private SubscriptionRepository subscriptionRepository;

    @Autowired
    private ThreadPoolTaskExecutor threadPoolTaskExecutor;

    @Override
    public void applySubscriptions(final String serverId, final BaseSubscriptionData subscriptionData) throws OpcuaClientException, ServerNotConnectedException {
        // The public entry point allows two retries. If the stored subscription keeps turning out
        // missing, up to three add attempts are made before the SubscriptionNotFoundException
        // reaches the caller.
        applySubscriptions(serverId, subscriptionData, 2);
    }

    @Override
    public void removeSubscriptions(final String serverId, final String deviceTypeId, final String rootNodeId) {
        // The id is read before removal because the repository may no longer report it afterwards;
        // comparing the two reads decides whether the server-side subscription must be deleted.
        Optional<UnsignedInteger> ssi = subscriptionRepository.getServerSubscriptionId(serverId);
        Collection<SubscribedItem> removedItems = subscriptionRepository.removeSubscribedNode(serverId, deviceTypeId, rootNodeId, getSubscriptionType());
        // Monitored items are deleted on the server only when a subscription id existed;
        // removeMatchingItems itself skips the work if the server is not connected.
        ssi.ifPresent(unsignedInteger -> removeMatchingItems(serverId, unsignedInteger, removedItems));

        Optional<UnsignedInteger> updatedSsi = subscriptionRepository.getServerSubscriptionId(serverId);
        // Present before and absent after means this removal emptied the server's entry, so the
        // subscription itself is deleted on the server.
        if (ssi.isPresent() && !updatedSsi.isPresent()) {
            unsubscribe(serverId, ssi.get());
        }
    }

    @Override
    public void removeSubscriptions(String serverId, Collection<String> deviceTypeIds) {
        // Same before/after comparison as the single-node variant, but it removes the items of all
        // given device types in one repository call.
        Optional<UnsignedInteger> ssi = subscriptionRepository.getServerSubscriptionId(serverId);
        Collection<SubscribedItem> removedItems = subscriptionRepository.removeSubscribedItemsForDeviceTypes(serverId, deviceTypeIds, getSubscriptionType());
        ssi.ifPresent(unsignedInteger -> removeMatchingItems(serverId, unsignedInteger, removedItems));

        Optional<UnsignedInteger> updatedSsi = subscriptionRepository.getServerSubscriptionId(serverId);
        if (ssi.isPresent() && !updatedSsi.isPresent()) {
            unsubscribe(serverId, ssi.get());
        }
    }

    @Override
    public void removeServerSubscriptions(String serverId) {
        // The repository removal returns the id it held; an empty result means there is nothing to
        // unsubscribe on the server.
        Optional<UnsignedInteger> ssi = subscriptionRepository.removeServerSubscriptions(serverId, getSubscriptionType());
        if (!ssi.isPresent()) {
            return;
        }

        unsubscribe(serverId, ssi.get());
    }


    @Override
    public String getSubscriptionType() {
        // Type string stored on every SubscribedItem and passed to repository removals;
        // isValidSubscriptionType matches the same text, ignoring case.
        return "Subscription";
    }

    /**
     * Takes a retry budget; each SubscriptionNotFoundException uses up one retry after the stale
     * id is dropped from the repository.
     */
    private void applySubscriptions(final String serverId, final BaseSubscriptionData subscriptionData, int retries) throws OpcuaClientException, ServerNotConnectedException {
        Optional<OpcuaClient> clientOptional = connectionManager
                .getConnection(new ServerIdentifier(GId.asGId(serverId)));

        if (!clientOptional.isPresent()) {
            // Nothing is attempted without a live client; the caller has to handle this exception.
            throw new ServerNotConnectedException("Server not connected: " + serverId);
        }

        OpcuaClient client = clientOptional.get();

        List<MonitoredItemConfig> itemConfigs = getDataItemConfigs(subscriptionData);

        // An empty list arises when no data entry has a valid subscription config, when there are
        // no event entries, or when the data is of neither subtype.
        if (CollectionUtils.isEmpty(itemConfigs)) {
            log.warn("Empty subscription config data");
            return;
        }

        Optional<UnsignedInteger> serverSubscription = subscriptionRepository.getServerSubscriptionId(serverId);


        // Subscription exist on server
        if (serverSubscription.isPresent()) {
            try {
            addMonitoredItems(client, serverSubscription.get(), serverId, itemConfigs, subscriptionData);
            } catch (SubscriptionNotFoundException e) {
                log.error("Subscription was not found, removing it from subscription list", e);
                // The stored id is stale, so it is removed before retrying; the recursive call
                // re-reads the repository and takes the create branch if it then finds no id.
                subscriptionRepository.removeServerSubscriptions(serverId, getSubscriptionType());
                // At zero retries the exception propagates instead of recursing, which bounds the
                // recursion depth.
                if (retries <= 0) {
                    throw e;
                }

                log.warn("Retrying to subscribe, number of retries left: {}", retries);
                retries--;

                applySubscriptions(serverId, subscriptionData, retries);
            }
        } else {
            // Another thread may have created the subscription between the read above and this
            // synchronized call. True signals that case, and the items are then added to the
            // existing subscription rather than created with a new one.
            boolean serverSubscriptionExisted = createServerSubscription(client, subscriptionData, serverId, itemConfigs);

            if (serverSubscriptionExisted) {
                serverSubscription = subscriptionRepository.getServerSubscriptionId(serverId);
                addMonitoredItems(client, serverSubscription.get(), serverId, itemConfigs, subscriptionData);
            }
        }
    }

    /**
     * Best-effort: a missing connection or a client error is only logged, so the removal callers
     * never fail here.
     */
    private void unsubscribe(String serverId, UnsignedInteger subscriptionId) {
        Optional<OpcuaClient> clientOptional = connectionManager
                .getConnection(new ServerIdentifier(GId.asGId(serverId)));

        if (!clientOptional.isPresent()) {
            log.warn("Not connected to server, skip removing subscription");
            return;
        }

        try {
            clientOptional.get().unsubscribe(subscriptionId);
        } catch (OpcuaClientException e) {
            log.warn("Unable to remove subscription on server disconnection: {}/{}", serverId, subscriptionId, e);
        }
    }

    private void removeMatchingItems(String serverId, UnsignedInteger subscriptionId, Collection<SubscribedItem> removedItems) {
        Optional<OpcuaClient> clientOptional = connectionManager
                .getConnection(new ServerIdentifier(GId.asGId(serverId)));
        if (!clientOptional.isPresent()) {
            // client not connected, skip removal
            log.warn("Server not connected: {}, skip removing monitored items", serverId);
            return;
        }

        OpcuaClient client = clientOptional.get();

        removeMonitoredItems(subscriptionId, client, removedItems);
    }

    private void removeMonitoredItems(UnsignedInteger serverSubscription, OpcuaClient client, Collection<SubscribedItem> removedItems) {
        // Items without a monitored item id are filtered out because the server has nothing to
        // delete for them.
        if (!CollectionUtils.isEmpty(removedItems)) {
            List<UnsignedInteger> monitoredItems = removedItems.stream()
                    .filter(x -> Objects.nonNull(x.getMonitoredItemId()))
                    .map(SubscribedItem::getSubscribedItemId)
                    .map(SubscribedItemId::getMonitoredItemId)
                    .collect(Collectors.toList());

            log.info("Removing monitored items from server subscription {}: {}", serverSubscription, monitoredItems);
            try {
                // Failures are logged and swallowed; the caller has already removed the repository
                // entries, and they are not restored.
                client.removeMonitoredDataItems(serverSubscription, monitoredItems);
            } catch (OpcuaClientException e) {
                log.error("Unable to remove monitored items", e);
            }
        }
    }

    private void addMonitoredItems(OpcuaClient client, UnsignedInteger subscriptionId, String serverId,
                                   List<MonitoredItemConfig> itemConfigs, BaseSubscriptionData subscriptionData) throws OpcuaClientException {

        log.info("Adding monitored item(s): {} to server subscription {}/{}", itemConfigs, serverId, subscriptionId);
        // The returned ids must follow the order of itemConfigs, because addSubscribedItems pairs
        // the two lists by index.
        List<UnsignedInteger> itemIds = client.addMonitoredItems(subscriptionId, itemConfigs);

        log.info("Added monitored item(s): {}", itemIds);

        addSubscribedItems(subscriptionId, serverId, itemConfigs, subscriptionData, itemIds);
    }

    /**
     * Synchronized, with a second repository check, so that two concurrent applySubscriptions
     * calls for a server without a subscription do not both create one. The lock is the service
     * instance, so creation is serialised across all servers.
     */
    private synchronized boolean createServerSubscription(OpcuaClient client, BaseSubscriptionData subscriptionData,
                                                       String serverId, List<MonitoredItemConfig> itemConfigs) throws OpcuaClientException {
        Optional<UnsignedInteger> serverSubscription = subscriptionRepository.getServerSubscriptionId(serverId);
        if (serverSubscription.isPresent()) {
            return true;
        }

        log.info("Creating new subscription: {} for server: {}", subscriptionData, serverId);

        // The monitored items are sent together with the subscription, so on this path the caller
        // must not add them again; that is why false is returned.
        SubscriptionConfig subscriptionConfig = SubscriptionConfig.builder()
                .mode(MonitoringMode.Reporting)
                .publishingIntervalMils(reportingRate)
                .keepAliveCount(maxKeepAliveCount)
                .lifetimeCount(lifetimeCount)
                .notificationBufferSize(notificationBufferSize)
                .recreateFailedItems(recreateFailedItems)
                .subscriptions(itemConfigs)
                .build();

        // One listener per created subscription; it captures serverId and reaches the repository,
        // the connection manager and the executor through the enclosing service.
        SubscriptionNotificationListenerImpl subscriptionListener = new SubscriptionNotificationListenerImpl(serverId, eventPublisher, alarmRepository);

        SubscriptionResult subscriptionResult = client.subscribe(subscriptionConfig, subscriptionListener);

        log.info("Subscription result: {}", subscriptionResult);

        // The items, each carrying the new subscription id, are recorded before startMonitor,
        // whose loop exits at once if the repository reports no subscription id for the server.
        addSubscribedItems(subscriptionResult.getSubscriptionId(), serverId, itemConfigs, subscriptionData, subscriptionResult.getItemIds());

        subscriptionListener.startMonitor();

        return false;
    }

    private void addSubscribedItems(UnsignedInteger subscriptionId, String serverId, List<MonitoredItemConfig> itemConfigs,
                                    BaseSubscriptionData subscriptionData, List<UnsignedInteger> itemIds) {
        Collection<SubscribedItem> subscribedItems = new ArrayList<>();
        // Loops over itemIds, pairing entry i with itemConfigs entry i; if the client returned
        // fewer ids than configs, the remaining configs are not recorded.
        for (int i = 0; i < itemIds.size(); i++) {
            UnsignedInteger itemId = itemIds.get(i);
            MonitoredItemConfig itemConfig = itemConfigs.get(i);
            String targetNodeId = itemConfig.getNodeId();

            // Data subscription data accepts any config, while event data also needs the config to
            // be an event config; any other combination is only logged and the item is not stored.
            if (subscriptionData instanceof SubscriptionData) {
                addSubscribedDataItem(subscriptionId, serverId, (SubscriptionData) subscriptionData, subscribedItems, itemId, targetNodeId);
            } else if (subscriptionData instanceof SubscriptionEventData && itemConfig instanceof MonitoredEventItemConfig) {
                addSubscribedEventItem(subscriptionId, serverId, (SubscriptionEventData) subscriptionData, subscribedItems, itemId,
                        (MonitoredEventItemConfig) itemConfig, targetNodeId);
            }  else {
                log.warn("Monitored items does not match with subscription data, " +
                                "subscription data: {}, itemConfigs: {}, itemIds: {}, itemConfig: {}, itemId: {}",
                        subscriptionData, itemConfigs, itemIds, itemConfig, itemId);
            }

        }

        // All collected items go to the repository in one call, even when the collection is empty.
        subscriptionRepository.addSubscribedItems(subscribedItems);
    }

    private void addSubscribedDataItem(UnsignedInteger subscriptionId, String serverId, SubscriptionData subscriptionData,
                                       Collection<SubscribedItem> subscribedItems, UnsignedInteger itemId, String targetNodeId) {
        // The config's node id is the key of the node subscription map that getDataItemConfigs
        // iterated, so each returned id resolves back to its own mapping parameters.
        Collection<ExecutableMappingAction> mappingActions = subscriptionData.getNodeSubscriptions().get(targetNodeId).getMappingActions();

        // Items with no mapping actions are not stored, so notifications for them find no
        // repository entry.
        if (Objects.nonNull(mappingActions)) {
            SubscribedItem subscribedItem = SubscribedItem.builder()
                    .deviceTypeId(subscriptionData.getDeviceTypeId())
                    .rootNodeId(subscriptionData.getRootNodeId())
                    .subscriptionType(getSubscriptionType())
                    .subscribedItemId(new SubscribedItemId(serverId, targetNodeId, itemId))
                    .subscriptionId(subscriptionId)
                    .mappedActions(mappingActions)
                    .build();

            subscribedItems.add(subscribedItem);
        }
    }

    private void addSubscribedEventItem(UnsignedInteger subscriptionId, String serverId, SubscriptionEventData subscriptionEventData,
                                        Collection<SubscribedItem> subscribedItems, UnsignedInteger itemId,
                                        MonitoredEventItemConfig itemConfig,
                                        String targetNodeId) {
        // Rebuilds the map key from the config's node and event type ids, the same pair
        // getDataItemConfigs took from that key to build the config.
        NodeEventTypeId nodeEventTypeId = new NodeEventTypeId(itemConfig.getNodeId(), itemConfig.getEventTypeId());

        EventMappingParameters eventParameters = subscriptionEventData.getEventSubscriptions().get(nodeEventTypeId);
        Collection<ExecutableMappingAction> mappingActions = eventParameters.getMappingActions();

        if (Objects.nonNull(mappingActions)) {
            // Event items also keep the selected attributes, the same list sent to the server as
            // the event fields of the monitored item.
            EventSubscribedItem subscribedItem = EventSubscribedItem.eventBuilder()
                    .deviceTypeId(subscriptionEventData.getDeviceTypeId())
                    .rootNodeId(subscriptionEventData.getRootNodeId())
                    .subscriptionType(getSubscriptionType())
                    .subscribedItemId(new SubscribedItemId(serverId, targetNodeId, itemId))
                    .subscriptionId(subscriptionId)
                    .mappedActions(mappingActions)
                    .attributes(eventParameters.getAttributes())
                    .build();

            subscribedItems.add(subscribedItem);
        }
    }

    /**
     * Data entries are kept only when isValidSubscriptionType accepts them, while every event
     * entry becomes a config. The map's iteration order fixes the order of the configs and so of
     * the ids the server returns.
     */
    private List<MonitoredItemConfig> getDataItemConfigs(BaseSubscriptionData subscriptionData) throws OpcuaClientException {
        List<MonitoredItemConfig> itemConfigs = new ArrayList<>();
        if (subscriptionData instanceof SubscriptionData) {
            for (Map.Entry<String, DataMappingParameters> entry : ((SubscriptionData) subscriptionData).getNodeSubscriptions().entrySet()) {
                if (isValidSubscriptionType(entry.getValue())) {
                    MonitoredDataItemConfig itemConfig = buildDataItemConfig(entry.getKey(), entry.getValue().getSubscriptionConfig().getSubscriptionParameters());
                    itemConfigs.add(itemConfig);
                }
            }
        } else if (subscriptionData instanceof SubscriptionEventData) {
            for (Map.Entry<NodeEventTypeId, EventMappingParameters> entry : ((SubscriptionEventData) subscriptionData).getEventSubscriptions().entrySet()) {
                MonitoredEventItemConfig itemConfig = buildEventItemConfig(entry.getKey(), entry.getValue().getAttributes());
                itemConfigs.add(itemConfig);
            }
        }

        return itemConfigs;
    }

    private MonitoredDataItemConfig buildDataItemConfig(String nodeId, SubscriptionParameters parameters) throws OpcuaClientException {
        MonitoredDataItemConfig.MonitoredDataItemConfigBuilder builder = MonitoredDataItemConfig.builder()
                .nodeId(nodeId)
                .queueSize(parameters.getQueueSize())
                .samplingIntervalMils(parameters.getSamplingRate());

        // A deadband is set only when both type and value are given; either one alone is ignored.
        // The type string is resolved through valueOf.
        if (!Objects.isNull(parameters.getDeadbandType()) && !Objects.isNull(parameters.getDeadbandValue())) {
            builder = builder.deadbandType(DeadbandType.valueOf(parameters.getDeadbandType()))
                    .deadbandValue(parameters.getDeadbandValue());
        }

        if (Objects.nonNull(parameters.getDataChangeTrigger())) {
            builder = builder.dataChangeTrigger(DataChangeTrigger.valueOf(parameters.getDataChangeTrigger()));
        }

        // When not specified, discardOldest is set to true.
        if (Objects.nonNull(parameters.getDiscardOldest())) {
            builder = builder.discardOldest(parameters.getDiscardOldest());
        } else {
            builder =  builder.discardOldest(true);
        }

        // Ranges are parsed as a numeric index range. A parse failure becomes an
        // OpcuaClientException, which aborts applySubscriptions for the whole batch.
        if (!StringUtils.isEmpty(parameters.getRanges())) {
            try {
                builder = builder.ranges(NumericRange.parse(parameters.getRanges()));
            } catch (ServiceResultException e) {
                throw new OpcuaClientException("Unexpected index ranges: " + parameters.getRanges());
            }
        }

        return builder.build();
    }

    private MonitoredEventItemConfig buildEventItemConfig(NodeEventTypeId nodeEventTypeId, List<String> attributes) {
        return MonitoredEventItemConfig.builder()
                .nodeId(nodeEventTypeId.getNodeId())
                .eventTypeId(nodeEventTypeId.getEventTypeId())
                .eventAttributes(attributes)
                .build();
    }

    /**
     * Accepts an entry only when its config has type Subscription, compared ignoring case, and
     * also reports itself valid; the null check comes first so the later calls never see a missing
     * config.
     */
    private boolean isValidSubscriptionType(DataMappingParameters mappingParameters) {
        return Objects.nonNull(mappingParameters.getSubscriptionConfig()) &&
                "Subscription".equalsIgnoreCase(mappingParameters.getSubscriptionConfig().getType()) &&
                mappingParameters.getSubscriptionConfig().isValid();
    }

    /**
     * Listener for one server subscription. firstSubscriptionTimeout is null while the
     * subscription is healthy and holds the time of the first timeout since the last sign of life.
     * onAlive, onDataChanged and onEvent reset it and clear alarms, while doMonitor, on an
     * executor thread, reads it together with lastAliveTime to decide when to disconnect.
     */
    final class SubscriptionNotificationListenerImpl implements OpcuaSubscriptionNotificationListener {

        private volatile DateTime lastAliveTime = DateTime.now();
        private volatile DateTime firstSubscriptionTimeout;
        private final String serverId;
        private final ApplicationEventPublisher eventPublisher;
        private AlarmRepository alarmRepository;

        SubscriptionNotificationListenerImpl(
                String serverId, ApplicationEventPublisher eventPublisher, AlarmRepository alarmRepository) {
            this.serverId = serverId;
            this.eventPublisher = eventPublisher;
            this.alarmRepository = alarmRepository;
        }

        /**
         * Lets the timing state be preset, so doMonitor's deadline logic starts from the given
         * timestamps.
         */
        public SubscriptionNotificationListenerImpl(DateTime lastAliveTime, DateTime firstSubscriptionTimeout,
                String serverId, ApplicationEventPublisher eventPublisher, AlarmRepository alarmRepository) {
            this.lastAliveTime = lastAliveTime;
            this.firstSubscriptionTimeout = firstSubscriptionTimeout;
            this.serverId = serverId;
            this.eventPublisher = eventPublisher;
            this.alarmRepository = alarmRepository;
        }

        @Override
        public void onDataChanged(String nodeId, UnsignedInteger monitoredItemId, DataValue dataValue) {
            // Values with a good status go to the normal data path and any other status is
            // published as an abnormal-status event; either way the notification counts as a sign
            // that the subscription works.
            if (dataValue.getStatusCode().isGood()) {
                eventPublisher.publishEvent(new DataChangedEvent(serverId, nodeId, monitoredItemId, dataValue));
            }else {
                eventPublisher.publishEvent(new ValueAbnormalStatusCodeEvent(serverId, nodeId, dataValue));
            }

            if (Objects.nonNull(firstSubscriptionTimeout)) {
                log.info("onDataChanged: Subscription is back to normal state on server: {}", serverId);
                // any event received means subscription is valid
                clearSubscriptionAlarms();
            }
            // Reset after the check, so alarms are cleared only once per recovery.
            firstSubscriptionTimeout = null;
        }

        @Override
        public void onBufferOverflow(UnsignedInteger subscriptionId,
                                     UnsignedInteger sequenceNumber, ExtensionObject[] notificationData) {
            log.error("Buffer over flowed on server: {}, subscription: {}, sequenceNumber: {}", serverId, subscriptionId, sequenceNumber);
            // Raises an alarm only; the timeout state is left unchanged.
            alarmRepository.create(
                    GId.asGId(serverId),
                    "c8y_ua_ServerSubscriptionAlarm",
                    SERVER_SUBSCRIPTION_ERROR_ALARM_SEVERITY,
                    "BufferOverFlow on subscription: " + subscriptionId);
        }

        @Override
        public void onError(UnsignedInteger subscriptionId, Object
                notification, Exception exception) {
            log.error("Error on server: {}, subscription: {}, notification: {}", serverId, subscriptionId, notification, exception);
            alarmRepository.create(
                    GId.asGId(serverId),
                    "c8y_ua_ServerSubscriptionAlarm",
                    SERVER_SUBSCRIPTION_ERROR_ALARM_SEVERITY,
                    String.format("Error on subscription: %s, error message: %s", subscriptionId, exception.getMessage()));
        }

        @Override
        public void onSubscriptionCreated(UnsignedInteger subscriptionId) {
            // A new or recreated subscription clears every active subscription alarm for this
            // server.
            alarmRepository.clearAlarmsByFilter(new AlarmFilter()
                    .bySource(GId.asGId(serverId))
                    .byType("c8y_ua_ServerSubscriptionAlarm")
                    .byStatus(SelvavelAlarmStatuses.ACTIVE)
            );

            Optional<UnsignedInteger> serverSubscriptionId = subscriptionRepository.getServerSubscriptionId(serverId);
            // When the client recreated the subscription under a new id, the repository entries
            // are moved to it, so later item adds and removals use the live id.
            if (serverSubscriptionId.isPresent() && !serverSubscriptionId.get().equals(subscriptionId)) {
                log.info("Subscription recreated: {}, updating subscriptionId", serverSubscriptionId.get());
                subscriptionRepository.updateSubscriptionId(serverId, serverSubscriptionId.get(), subscriptionId);
            }
        }

        @Override
        public void onSubscriptionTimeout(UnsignedInteger subscriptionId) {
            log.error("Subscription timed out on server: {}, subscription: {}", serverId, subscriptionId);
            alarmRepository.create(
                    GId.asGId(serverId),
                    "c8y_ua_ServerSubscriptionAlarm",
                    SERVER_SUBSCRIPTION_ERROR_ALARM_SEVERITY,
                    String.format("Subscription timed out: %s", subscriptionId));

            // Only the first timeout is kept, so repeated timeouts do not push the monitor's
            // deadline further out.
            if (Objects.isNull(firstSubscriptionTimeout)) {
                firstSubscriptionTimeout = DateTime.now();
            }
        }

        @Override
        public void onAlive(final UnsignedInteger subscriptionId) {
            // Keep-alives refresh lastAliveTime, which can move the monitor's deadline later even
            // while a timeout is pending.
            lastAliveTime = DateTime.now();
            if (Objects.nonNull(firstSubscriptionTimeout)) {
                log.info("Subscription is back to normal state: {}/{}", serverId, subscriptionId);
                clearSubscriptionAlarms();
            }

            firstSubscriptionTimeout = null;
        }

        @Override
        public void onEvent(UnsignedInteger subscriptionId, UnsignedInteger monitoredEventId, String eventSourceUaNodeId, Variant[] eventProperties) {
            eventPublisher.publishEvent(new EventReceivedEvent(serverId, eventSourceUaNodeId, monitoredEventId, eventProperties));
            if (Objects.nonNull(firstSubscriptionTimeout)) {
                log.info("onEvent: Subscription is back to normal state on server: {}", serverId);
                // any event received means subscription is valid
                clearSubscriptionAlarms();
            }
            firstSubscriptionTimeout = null;
        }

        void startMonitor() {
            // Runs doMonitor on the shared executor so that the creating thread returns at once;
            // the task holds a pool thread until the loop ends.
            threadPoolTaskExecutor.submit(() -> {
                log.info("Start monitoring subscription on server: {}", serverId);

                doMonitor();

                log.info("Stop monitoring subscription on server: {}", serverId);
            });
        }

        void doMonitor() {
            // check every 2s of no subscription update
            while (true) {
                // The loop ends when the repository no longer holds a subscription id for the
                // server, for example after removeServerSubscriptions or disconnectServer.
                Optional<UnsignedInteger> ssiOptional = subscriptionRepository.getServerSubscriptionId(serverId);
                if (!ssiOptional.isPresent()) {
                    break;
                }

                if (!Objects.isNull(firstSubscriptionTimeout)) {
                    // The deadline counts from the later of the first timeout and the last
                    // keep-alive. With the defaults, a first timeout at time t and no later
                    // keep-alive gives t plus 100 × 600 × 1.5 = 90000 ms, so the first check after
                    // t + 90 s disconnects.
                    DateTime revisedAliveDateTime = firstSubscriptionTimeout;
                    if (lastAliveTime.isAfter(firstSubscriptionTimeout)) {
                        revisedAliveDateTime = lastAliveTime;
                    }

                    // The product is computed as a double, rounded to a long and cast to int
                    // milliseconds.
                    revisedAliveDateTime = revisedAliveDateTime.plusMillis((int) Math.round(reportingRate * lifetimeCount * RELATIVE_ALIVENESS_RATIO));
                    if (revisedAliveDateTime.isBeforeNow()) {
                        log.warn("Detected potential subscription removal, disconnecting server: {}", serverId);
                        disconnectServer();
                        break;
                    }
                }

                try {
                    // Checks every 2 seconds, so the disconnect can come up to about 2 s after the
                    // deadline.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    log.warn("Thread to monitor subscription interrupted, disconnecting server: {}", serverId, e);
                    disconnectServer();
                    // The interrupt flag is restored after disconnecting so that the executor can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }

        private void clearSubscriptionAlarms() {
            // Clears only the active alarms of the subscription alarm type raised for this server.
            alarmRepository.clearAlarmsByFilter(new AlarmFilter()
                    .bySource(GId.asGId(serverId))
                    .byType("c8y_ua_ServerSubscriptionAlarm")
                    .byStatus(SelvavelAlarmStatuses.ACTIVE)
            );
        }

        private void disconnectServer() {
            ServerIdentifier serverIdentifier = new ServerIdentifier(GId.asGId(serverId));

            // The repository entry is removed first, so this monitor loop stops and later
            // applySubscriptions calls that find no id take the create path.
            subscriptionRepository.removeServerSubscriptions(serverId, getSubscriptionType());

            Optional<OpcuaClient> clientOptional = connectionManager
                    .getConnection(serverIdentifier);
            // Disconnects only if a connection is still registered for the server.
            if (clientOptional.isPresent()) {
                connectionManager.disconnect(serverIdentifier);
            }
        }
    }
}
