/*
 * Turns events received from subscribed OPC UA monitored items into platform alarms and events by
 * running each mapped action of the matching subscribed item. handleEvent finds the subscribed
 * item and passes each action to handleAction. Alarm actions work out a status, then create,
 * acknowledge or clear an alarm; event actions queue a new event. In both, "${i}" placeholders in
 * type and text are filled from the i-th event field value. Alarm status comes either from the
 * action itself or from a per-server ServerAlarmStatusMapper cached in alarmStatusMappers, which
 * is built lazily on first use and rebuilt on connect or reconnect once it exists.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution;

import c8y.ua.ClientConfig;

import com.selvavel.model.event.SelvavelAlarmStatuses;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.addressspace.modelchange.model.ModelChangeEvent;
import com.selvavel.opcua.client.gateway.configuration.MappingsConfiguration;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.connection.model.ServerConnectedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerReconnectedEvent;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.platform.repository.EventRepository;
import com.selvavel.opcua.client.gateway.subscription.model.EventReceivedEvent;
import com.selvavel.opcua.client.gateway.subscription.model.EventSubscribedItem;
import com.selvavel.opcua.client.gateway.subscription.model.SubscribedItem;
import com.selvavel.opcua.client.gateway.subscription.repository.SubscriptionRepository;
import com.selvavel.opcua.common.expression.ServerAlarmStatusMapper;
import com.selvavel.opcua.common.model.mapping.ExecutableMappingAction;
import com.selvavel.opcua.common.model.mapping.action.AlarmCreation;
import com.selvavel.opcua.common.model.mapping.action.EventCreation;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.rest.representation.event.EventRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.Variant;
import com.galbevo.ua.stack.core.Identifiers;

import io.vavr.API;
import io.vavr.Predicates;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring singleton bean that reacts to EventReceivedEvent, ServerConnectedEvent and
 * ServerReconnectedEvent application events; its collaborators are field-injected.
 */
@Service
public class UaEventMappingsExecutor {

    private static final Logger log = LoggerFactory.getLogger(UaEventMappingsExecutor.class);

    /**
     * Matched against the name part of each parsed attribute qualified name, so a namespace part
     * of the attribute never affects the match.
     */
    private static final String SEVERITY_ATTR = "Severity";
    /**
     * Returned when no status mapping applies or the mapper yields nothing; handleAction then
     * treats the alarm as ACTIVE and logs a warning.
     */
    private static final String UNKNOWN_ALARM_STATUS = "UNKNOWN";

    @Autowired
    private AlarmRepository alarmRepository;

    @Autowired
    private EventRepository eventRepository;

    @Autowired
    private SubscriptionRepository subscriptionRepository;

    @Autowired
    private MappingsConfiguration mappingsConfiguration;

    @Autowired
    private ConnectionManager connectionManager;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    /**
     * Keyed by the server inventory id string. Entries are added in getAlarmStatus and replaced in
     * updateAlarmStatusMappers, but only for servers that already have one.
     */
    private Map<String, ServerAlarmStatusMapper> alarmStatusMappers = new HashMap<>();

    @EventListener(EventReceivedEvent.class)
    public void handleEvent(EventReceivedEvent event) {
        // The server id, node id and monitored item id together identify which subscription and
        // mapping produced the event.
        final Optional<SubscribedItem> subscribedItemMaybe =
                subscriptionRepository.getSubscribedItem(event.getServerId(), event.getNodeId(), event.getMonitoredItemId());

        if (!subscribedItemMaybe.isPresent()) {
            // An event with no subscribed item is not mapped; if its first field is a model-change
            // event type it is republished for address-space handling, otherwise it is only
            // logged.
            if (isModelChangeEvent(event)) {
                eventPublisher.publishEvent(new ModelChangeEvent(event.getServerId(), event.getVariants()));
            } else {
                log.warn("Mapping not found for event: {}", event);
            }
            return;
        }
        final Collection<ExecutableMappingAction> eventMappedActions = subscribedItemMaybe.get().getMappedActions();
        // The try covers the whole loop, so an exception from one action skips the remaining
        // actions of this event and only its message is logged.
        try {
            for (ExecutableMappingAction action : eventMappedActions) {
                handleAction(event.getServerId(), action, event.getNodeId(), event.getVariants(), subscribedItemMaybe.get());
            }
        } catch (Exception e) {
            log.error("Unable to handle event:\n {}\n {}", event, e.getMessage());
        }
    }

    @EventListener(ServerConnectedEvent.class)
    public void onServerConnected(ServerConnectedEvent event) {
        // Rebuilding the mapper on connect lets changed alarm status mappings in the new client
        // config take effect.
        updateAlarmStatusMappers(event.getServerIdentifier(), event.getClientConfig());
    }

    @EventListener(ServerReconnectedEvent.class)
    public void onServerReconnected(ServerReconnectedEvent event) {
        updateAlarmStatusMappers(event.getServerIdentifier(), event.getClientConfig());
    }

    private void updateAlarmStatusMappers(ServerIdentifier serverIdentifier, ClientConfig clientConfig) {
        if (Objects.nonNull(serverIdentifier)) {
            String serverId = serverIdentifier.getInventoryIdentifier().getValue();
            // Servers without a cached mapper are skipped here; getAlarmStatus builds theirs on
            // first need.
            if (alarmStatusMappers.containsKey(serverId)) {
                ServerAlarmStatusMapper alarmStatusMapper =
                        new ServerAlarmStatusMapper(clientConfig.getAlarmStatusMappings());
                alarmStatusMappers.put(serverId, alarmStatusMapper);
            }
        }
    }

    private boolean isModelChangeEvent(EventReceivedEvent event) {
        // Reads the first field without a length check, so the event needs at least one variant.
        Variant[] variants = event.getVariants();
        // The event type is only inspected when the first field actually holds a NodeId; any other
        // value type counts as not a model change.
        if (NodeId.class.equals(variants[0].getCompositeClass())) {
            NodeId eventType = (NodeId) variants[0].asClass(NodeId.class, Identifiers.BaseEventType);
            // Three event types count as model changes: BaseModelChangeEventType,
            // GeneralModelChangeEventType and SemanticChangeEventType.
            if (Identifiers.BaseModelChangeEventType.equals(eventType) ||
                    Identifiers.GeneralModelChangeEventType.equals(eventType) ||
                    Identifiers.SemanticChangeEventType.equals(eventType)) {
                return true;
            }
        }
        return false;
    }

    private void handleAction(String serverId, ExecutableMappingAction action, String nodeId, Variant[] variants,
                              SubscribedItem subscribedItem) {
        log.debug("Handling event from server {} and node {} with variants size: {}", serverId, nodeId, variants.length);
        log.debug("Target device ID: " + action.getSourceDeviceId());

        // The two instanceof checks are independent, so an action that is neither AlarmCreation
        // nor EventCreation is ignored.
        if (action.getMappingAction() instanceof AlarmCreation) {
            final AlarmCreation alarmCreation = (AlarmCreation) action.getMappingAction();

            // Status is worked out before matching because it selects the operation, and the type
            // is filled in once for all three branches.
            String alarmStatus = getAlarmStatus(serverId, alarmCreation, subscribedItem, variants);
            String alarmType = replacePlaceholders(alarmCreation.getType(), variants);

            // ACTIVE or UNKNOWN create an ACTIVE alarm, ACKNOWLEDGED acknowledges, CLEARED clears.
            // Any other string, including "Server not connected" from getAlarmStatus, throws
            // IllegalArgumentException, which handleEvent catches and logs. Example: status
            // "CLEARED", source device "123", type "HighTemp" clears the alarm keyed
            // "123:HighTemp".
            API.Match(alarmStatus).of(
                    API.Case(API.$(Predicates.isIn(SelvavelAlarmStatuses.ACTIVE.name(), UNKNOWN_ALARM_STATUS)),
                            () -> API.run(() -> {
                                if(alarmStatus.equals(UNKNOWN_ALARM_STATUS)) {
                                    log.warn("Alarm status from {} and type {} returned unknown status. Assumed as {}",
                                            serverId, alarmType, SelvavelAlarmStatuses.ACTIVE.name());
                                }
                                createAlarm(
                                        action.getSourceDeviceId(),
                                        getAlarmSeverity(serverId, alarmCreation, subscribedItem, variants),
                                        SelvavelAlarmStatuses.ACTIVE.name(),
                                        nodeId,
                                        alarmType,
                                        replacePlaceholders(alarmCreation.getText(), variants));
                            })),
                    API.Case(API.$(SelvavelAlarmStatuses.ACKNOWLEDGED.name()), () ->
                            API.run(() ->
                                    acknowledgeAlarm(
                                            action.getSourceDeviceId(),
                                            getAlarmSeverity(serverId, alarmCreation, subscribedItem, variants),
                                            SelvavelAlarmStatuses.ACKNOWLEDGED.name(),
                                            nodeId,
                                            alarmType,
                                            replacePlaceholders(alarmCreation.getText(), variants)))),
                    API.Case(API.$(SelvavelAlarmStatuses.CLEARED.name()), () ->
                            API.run(() ->
                                    clearAlarm(action.getSourceDeviceId(), alarmType))),
                    API.Case(API.$(), () -> {
                        throw new IllegalArgumentException(
                                String.format("Unknown alarmStatus %s coming from OPC-UA server", alarmStatus));
                    }));
        }

        // An event action needs no status or severity lookup; its fields are only used for
        // placeholder filling.
        if (action.getMappingAction() instanceof EventCreation) {
            createEvent(action.getSourceDeviceId(), nodeId, (EventCreation) action.getMappingAction(), variants);
        }
    }

    /**
     * Builds an event for the mapped device, stamped with the current time, with filled-in type
     * and text. It is handed to the repository queue rather than sent directly.
     */
    private void createEvent(GId sourceDeviceId, String nodeId, EventCreation eventCreation, Variant[] variants) {
        log.debug("Creating event");
        ManagedObjectRepresentation sourceMo = new ManagedObjectRepresentation();
        sourceMo.setId(GId.asGId(sourceDeviceId));
        EventRepresentation eventRepresentation = new EventRepresentation();
        eventRepresentation.setSource(sourceMo);
        eventRepresentation.setDateTime(new DateTime());
        eventRepresentation.setCreationDateTime(null);
        eventRepresentation.setType(replacePlaceholders(eventCreation.getType(), variants));
        eventRepresentation.setText(replacePlaceholders(eventCreation.getText(), variants));
        // The fragment name carries the source node id and holds an empty map, so it marks which
        // OPC UA node produced the event.
        eventRepresentation.setProperty("c8y_ua_SourceNodeId_" + nodeId, new HashMap<>());
        eventRepository.addToQueue(eventRepresentation);
    }

    /**
     * The repository builds the alarm with the current time; the alarm is then tagged with the
     * source node fragment and queued like events.
     */
    private void createAlarm(GId sourceDeviceId, String alarmSeverity, String alarmStatus, String nodeId, String type, String text) {
        log.debug("Creating alarm");
        AlarmRepresentation alarmRepresentation =
                alarmRepository.buildAlarm(GId.asGId(sourceDeviceId), type, alarmSeverity, alarmStatus, text, new DateTime());
        alarmRepresentation.setProperty("c8y_ua_SourceNodeId_" + nodeId, new HashMap<>());
        alarmRepository.addToQueue(alarmRepresentation);
        if (log.isDebugEnabled()) {
            log.debug("Created alarm from source: {} status set to {}, type is {}, severity is {}",
                    sourceDeviceId.getValue(),
                    alarmRepresentation.getStatus(),
                    alarmRepresentation.getType(),
                    alarmRepresentation.getSeverity());
        }
    }

    /**
     * Builds a full alarm and passes it to the repository together with the key
     * "<deviceId>:<type>". Example: device "123", type "HighTemp" gives "123:HighTemp".
     */
    private void acknowledgeAlarm(GId sourceDeviceId, String alarmSeverity, String alarmStatus, String nodeId, String type, String text) {
        log.debug("Acknowledge alarm");
        final AlarmRepresentation alarmRepresentation =
                alarmRepository.buildAlarm(GId.asGId(sourceDeviceId), type, alarmSeverity, alarmStatus, text, new DateTime());
        alarmRepresentation.setProperty("c8y_ua_SourceNodeId_" + nodeId, new HashMap<>());
        final AlarmRepresentation acknowledgedAlarm =
                alarmRepository.acknowledge(sourceDeviceId.getValue() + ":" + type, alarmRepresentation);
        if (log.isDebugEnabled()) {
            // The returned acknowledged alarm is dereferenced here only when debug logging is on.
            log.debug("Acknowledged alarm from source: {} status set to {}, type is {}, severity is {} for alarm {}",
                    sourceDeviceId.getValue(),
                    alarmRepresentation.getStatus(),
                    alarmRepresentation.getType(),
                    alarmRepresentation.getSeverity(),
                    acknowledgedAlarm.getId().getValue());
        }
    }

    /**
     * Only the "<deviceId>:<type>" key is needed to clear, so severity, text and node id are not
     * used.
     */
    private void clearAlarm(GId sourceDeviceId, String type) {
        log.debug("Clear alarm");
        final AlarmRepresentation clearedAlarm =
                alarmRepository.clear(sourceDeviceId.getValue() + ":" + type);
        if (log.isDebugEnabled()) {
            log.debug("Cleared alarm from source: {} , type is {}, alarmId {}",
                    sourceDeviceId.getValue(),
                    type,
                    clearedAlarm != null ? clearedAlarm.getId() : "not found");
        }
    }

    /**
     * Replaces each "${i}" with the string value of variants[i]. Example: pattern "Temp ${1} at
     * ${0}" with values "A" and 42 gives "Temp 42 at A". Null variants or values leave their
     * placeholder in place.
     */
    private String replacePlaceholders(String pattern, Variant[] variants) {
        for (int i = 0; i < variants.length; i++) {
            if (Objects.nonNull(variants[i]) && Objects.nonNull(variants[i].getValue())) {
                // quoteReplacement makes "$" and "\" in the value literal. The closing "}" in the
                // regex keeps "${1}" from matching inside "${10}".
                pattern = pattern.replaceAll("\\$\\{" + i + "}", java.util.regex.Matcher.quoteReplacement(variants[i].getValue().toString()));
            }
        }
        return pattern;
    }


    /**
     * A severity set on the action wins. Otherwise, for event items on a connected server, the
     * value of the Severity attribute is mapped. All other cases fall back to the configured
     * default severity.
     */
    private String getAlarmSeverity(String serverId, AlarmCreation alarmCreation, SubscribedItem subscribedItem, Variant[] variants) {
        if (Objects.nonNull(alarmCreation.getSeverity())) {
            return alarmCreation.getSeverity();
        }

        if (subscribedItem instanceof EventSubscribedItem) {
            Optional<ClientConfig> clientConfig = connectionManager.getClientConfig(ServerIdentifier.of(serverId));
            if (!clientConfig.isPresent()) {
                log.warn("Server not connected!");
                return mappingsConfiguration.getDefaultAlarmSeverity();
            }

            int idxOfSeverity = findSeverityAttributeIndex(((EventSubscribedItem) subscribedItem).getAttributes());
            // The bounds check keeps the attribute index inside the received fields. Example:
            // attributes [EventType, Message, Severity] give index 2, which needs at least three
            // variants.
            if (idxOfSeverity >= 0 && variants.length - 1 >= idxOfSeverity) {
                int uaSeverity = variants[idxOfSeverity].intValue();
                // Per-server severity mappings from the client config take precedence; when there
                // are none, the global mapping in MappingsConfiguration is used.
                if (CollectionUtils.isEmpty(clientConfig.get().getNavigableUaAlarmSeverityMappings())) {
                    return mappingsConfiguration.getSelvavelAlarmSeverity(uaSeverity);
                } else {
                    return mappingsConfiguration.getSelvavelAlarmSeverity(
                            clientConfig.get().getNavigableUaAlarmSeverityMappings(), uaSeverity);
                }
            }
            return mappingsConfiguration.getDefaultAlarmSeverity();
        }

        return mappingsConfiguration.getDefaultAlarmSeverity();
    }

    /**
     * A status set on the action wins. Otherwise the item is cast to EventSubscribedItem, so it
     * must be one, and the server's cached or newly built mapper evaluates the named event fields.
     */
    private String getAlarmStatus(String serverId, AlarmCreation alarmCreation, SubscribedItem subscribedItem, Variant[] variants) {
        if (Objects.nonNull(alarmCreation.getStatus())) {
            return alarmCreation.getStatus();
        }

        Map<String, Object> variantMap = getVariantMap((EventSubscribedItem) subscribedItem, variants);
        ServerAlarmStatusMapper alarmStatusMapper = alarmStatusMappers.get(serverId);
        if (Objects.isNull(alarmStatusMapper)) {
            Optional<ClientConfig> clientConfig = connectionManager.getClientConfig(ServerIdentifier.of(serverId));
            if (!clientConfig.isPresent()) {
                log.warn("Server not connected");
                // This string is not a known status, so handleAction rejects it with an exception.
                return "Server not connected";
            }

            if (CollectionUtils.isEmpty(clientConfig.get().getAlarmStatusMappings())) {
                // No mapper is cached in this case, so the client config is checked again for
                // every later event.
                return UNKNOWN_ALARM_STATUS;
            }

            log.info("Constructing server alarm status mapper, server ID: {}, mappings: {}", serverId, clientConfig.get().getAlarmStatusMappings());
            alarmStatusMapper = new ServerAlarmStatusMapper(clientConfig.get().getAlarmStatusMappings());
            alarmStatusMappers.put(serverId, alarmStatusMapper);
        }
        // An empty mapper result becomes UNKNOWN, which is later treated as ACTIVE.
        return alarmStatusMapper.map(variantMap).orElse(UNKNOWN_ALARM_STATUS);
    }

    /**
     * Builds the lookup map the status mapper evaluates. Each attribute's value is stored under
     * both its full attribute string and its simple name, so either form can be referenced.
     */
    private Map<String, Object> getVariantMap(EventSubscribedItem eventSubscribedItem, Variant[] variants) {
        Map<String, Object> variantMap = new HashMap<>();

        for (int i = 0; i < eventSubscribedItem.getAttributes().size(); i++) {
            String attributeName = eventSubscribedItem.getAttributes().get(i);
            String simpleName = QualifiedName.parseQualifiedName(attributeName).getName();
            Object value = null;

            // Attributes without a matching field, or with a null variant, map to null rather than
            // being left out.
            if (i < variants.length && Objects.nonNull(variants[i])) {
                value = variants[i].getValue();
            }
            variantMap.put(attributeName, value);
            // If two attributes share a simple name, the later one's value replaces the earlier
            // under that key.
            variantMap.put(simpleName, value);
        }

        return variantMap;
    }

    /*
     * Return: -1 when not found
     */
    private int findSeverityAttributeIndex(List<String> attributes) {
        // A null or empty attribute list gives -1, so callers fall back to the default severity.
        if (CollectionUtils.isEmpty(attributes)) {
            return -1;
        }
        for (int i = 0; i < attributes.size(); i++) {
            // The first attribute whose name part equals Severity wins; later duplicates are
            // ignored.
            if (SEVERITY_ATTR.equals(QualifiedName.parseQualifiedName(attributes.get(i)).getName())) {
                return i;
            }
        }

        return -1;
    }
}
