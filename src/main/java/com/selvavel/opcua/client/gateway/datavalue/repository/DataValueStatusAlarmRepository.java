/*
 * Holds three per-server maps keyed by node id: events pending alarm creation, active alarm ids,
 * and alarm ids pending clearing. It also makes the platform calls that create and clear alarms.
 * The active map is restored from, and written back to, the server managed object's
 * "c8y_ua_DataValueAbnormalAlarms" fragment. The per-server inner maps are created lazily by the
 * private getters, so any lookup for an unknown server adds an empty map. The public map getters
 * return the live maps, not copies.
 */
package com.selvavel.opcua.client.gateway.datavalue.repository;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.configuration.InventoryUpdateProcessingModeConfiguration;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.galbevo.ua.stack.builtintypes.StatusCode;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository
public class DataValueStatusAlarmRepository {

    private static final Logger log = LoggerFactory.getLogger(DataValueStatusAlarmRepository.class);

    /**
     * Every alarm raised here carries this fixed severity.
     */
    private static final String DATAVALUE_ABNORMAL_ALARM_SEVERITY = "WARNING";

    // ServerId, NodeId, BaseDataValueEvent
    private Map<String, Map<String, BaseDataValueEvent>> abnormalValAlarmsToCreate = new ConcurrentHashMap<>();

    // ServerId, NodeId, AlarmId
    private Map<String, Map<String, String>> abnormalValAlarmsActive = new ConcurrentHashMap<>();

    // ServerId, NodeId, AlarmId
    private Map<String, Map<String, String>> abnormalValAlarmsToClear = new ConcurrentHashMap<>();

    @Autowired
    @Qualifier("pmAwareInventoryRepository")
    private InventoryRepository inventoryRepository;

    @Autowired
    private AlarmRepository alarmRepository;

    /**
     * Supplies the processing mode used when the active-alarm fragment is written back to the
     * server.
     */
    @Autowired
    private InventoryUpdateProcessingModeConfiguration processingModeConfiguration;

    /**
     * Loads abnormal data value alarms that were persisted in server attribute "c8y_ua_DataValueAbnormalAlarms"
     * on to memory active data value alarms (mapped from serverId and nodeId to AlarmId)
     * 
     * @param serverId
     */
    public void loadActiveAlarms(GId serverId) {
        // Only SDKException is caught and logged. In that case the in-memory active map is left as
        // it was.
        try {
            ManagedObjectRepresentation serverMo = inventoryRepository.get(serverId);

            // The cast is unchecked, so the fragment's entries are not type-checked here.
            @SuppressWarnings("unchecked")
            Map<String, String> activeAlarms = (Map<String, String>) serverMo.get("c8y_ua_DataValueAbnormalAlarms");

            // A server without the fragment leaves its active map unchanged.
            if (activeAlarms != null) {
                Map<String, String> alarmsActiveForServer = getActiveAlarmsForServer(serverId.getValue());
                // Merges rather than replaces, so a persisted entry overwrites an in-memory entry
                // for the same node.
                alarmsActiveForServer.putAll(activeAlarms);
                log.debug("Restored the following active data value abnormal alarms for server {}: {}",
                        serverId, alarmsActiveForServer);
            }
        } catch (SDKException e) {
            log.error("Loading active alarms to memory failed for server {}", serverId, e);
        }
    }

    /**
     * The handler iterates this live map and removes entries from it during a flush.
     * ConcurrentHashMap iterators tolerate that.
     */
    public Map<String, Map<String, BaseDataValueEvent>> getAlarmsToCreate() {
        return abnormalValAlarmsToCreate;
    }

    public Map<String, Map<String, String>> getAlarmsToClear() {
        return abnormalValAlarmsToClear;
    }

    public Map<String, Map<String, String>> getActiveAlarms() {
        return abnormalValAlarmsActive;
    }

    /**
     * computeIfAbsent creates and stores the per-server map atomically on first use.
     */
    private Map<String, BaseDataValueEvent> getAlarmsToCreateForServer(String serverId) {
        return abnormalValAlarmsToCreate
                .computeIfAbsent(serverId, k -> new ConcurrentHashMap<>());
    }

    /**
     * Returns the server's pending-clear map, creating and storing an empty one the first time it
     * is asked for.
     */
    private Map<String, String> getAlarmsToClearForServer(String serverId) {
        Map<String, String> alarmsToClearForServer = abnormalValAlarmsToClear.get(serverId);
        if (alarmsToClearForServer == null) {
            alarmsToClearForServer = new ConcurrentHashMap<>();
            abnormalValAlarmsToClear.put(serverId, alarmsToClearForServer);
        }

        return alarmsToClearForServer;
    }

    private Map<String, String> getActiveAlarmsForServer(String serverId) {
        return abnormalValAlarmsActive.computeIfAbsent(serverId,
                k -> new ConcurrentHashMap<>());
    }

    public boolean containedInActiveAlarmForServerNode(String serverId, String nodeId) {
        Optional<GId> alarm = getActiveAlarmsForServerNode(serverId, nodeId);

        return alarm.isPresent();
    }

    public Optional<GId> getActiveAlarmsForServerNode(String serverId, String nodeId) {
        Map<String, String> alarmsForServer = getActiveAlarmsForServer(serverId);

        // A null result from GId.asGId, for example when no id is stored for the node, becomes an
        // empty Optional.
        GId alarmId = GId.asGId(alarmsForServer.get(nodeId));

        if (alarmId == null) {
            return Optional.empty();
        }

        return Optional.of(alarmId);
    }

    public boolean containedInAlarmToCreateForServerNode(String serverId, String nodeId) {
        Map<String, BaseDataValueEvent> alarmsToCreate = getAlarmsToCreateForServer(serverId);

        // ConcurrentHashMap holds no null values, so this is the same as a key lookup.
        return !Objects.isNull(alarmsToCreate.get(nodeId));
    }

    public void setAlarmToCreateForServer(String serverId, String nodeId, BaseDataValueEvent event) {
        Map<String, BaseDataValueEvent> alarmsToCreateForServer = getAlarmsToCreateForServer(serverId);

        // A second event for the same node replaces the stored one.
        alarmsToCreateForServer.put(nodeId, event);
    }

    public void setActiveAlarmForServer(String serverId, String nodeId, GId alarmId) {
        Map<String, String> alarmsActiveForServer = getActiveAlarmsForServer(serverId);

        // Only the string value of the id is stored, the same form the fragment uses.
        alarmsActiveForServer.put(nodeId, alarmId.getValue());
    }

    public void setAlarmToClearForServer(String serverId, String nodeId, GId alarmId) {
        Map<String, String> alarmsToClearForServer = getAlarmsToClearForServer(serverId);

        alarmsToClearForServer.put(nodeId, alarmId.getValue());
    }

    /**
     * All three removals are no-ops for an unknown node, but they still create an empty map for an
     * unknown server.
     */
    public void removeFromAlarmsToCreate(String serverId, String nodeId) {
        getAlarmsToCreateForServer(serverId).remove(nodeId);
    }

    public void removeFromActiveAlarms(String serverId, String nodeId) {
        getActiveAlarmsForServer(serverId).remove(nodeId);
    }

    public void removeFromAlarmsToClear(String serverId, String nodeId) {
        getAlarmsToClearForServer(serverId).remove(nodeId);
    }

    /**
     * Builds an alarm whose source is a managed object carrying only the server id. Its type and
     * text are derived from the event's node id and status code.
     */
    public Optional<AlarmRepresentation> createAlarmForServer(String serverId, BaseDataValueEvent event) {
        AlarmRepresentation alarm = new AlarmRepresentation();
        alarm.setType(getAlarmType(event));
        ManagedObjectRepresentation source = new ManagedObjectRepresentation();
        source.setId(new GId(serverId));
        alarm.setSource(source);
        alarm.setSeverity(DATAVALUE_ABNORMAL_ALARM_SEVERITY);
        alarm.setText(getAlarmText(event));
        // Falls back to the current time when the event has no value or no server timestamp.
        // Otherwise the alarm time is the value's server timestamp in milliseconds.
        if (Objects.isNull(event.getValue()) || Objects.isNull(event.getValue().getServerTimestamp())) {
            alarm.setDateTime(new DateTime());
        } else {
            alarm.setDateTime(new DateTime(event.getValue().getServerTimestamp().getTimeInMillis()));
        }

        // An SDKException is logged and returned as empty, which leaves the pending entry for the
        // next flush.
        try {
            return Optional.of(alarmRepository.create(alarm));
        } catch (SDKException e) {
            log.error("Alarm creation failed for the abnormal data value event {}", event, e);
            return Optional.empty();
        }
    }

    /**
     * serverId and nodeId are used only in the failure log. The clear itself needs just the alarm
     * id.
     */
    public Optional<AlarmRepresentation> clearAlarmForServer(String serverId, String nodeId, GId alarmId) {

        try {
            return Optional.of(alarmRepository.clear(alarmId));
        } catch (SDKException e) {
            log.error("Alarm clearing failed for the abnormal data value event for server {} and node {}", serverId,
                    nodeId);
            return Optional.empty();
        }

    }

    /**
     * Writes the whole active map of the server, not a delta. Once every alarm is cleared, an
     * empty map is written, so a later load restores nothing.
     */
    public void persistActiveAlarmsForServer(String serverId) {
        Map<String, String> activeAlarms = getActiveAlarmsForServer(serverId);

        ManagedObjectRepresentation serverMo = new ManagedObjectRepresentation();
        serverMo.setId(new GId(serverId));
        serverMo.set(activeAlarms, "c8y_ua_DataValueAbnormalAlarms");

        try {
            // On failure the in-memory state is kept, and the next change for this server writes
            // the full map again.
            inventoryRepository.update(serverMo, processingModeConfiguration.getServerUpdateProcessingMode());
        } catch (SDKException e) {
            log.error("Persisting active alarms to the server {} failed. Skipping.", serverId, e);
        }
    }

    /**
     * Example: node "n1" with status code name "Bad" and value 5 gives
     * "c8y_ua_DataValueAbnormal_n1_Bad_5". Without a status code the result is
     * "c8y_ua_DataValueAbnormal_n1", so different codes on one node produce different types.
     */
    private String getAlarmType(BaseDataValueEvent event) {
        StatusCode statusCode = Objects.isNull(event.getValue()) ? null : event.getValue().getStatusCode();

        if (Objects.isNull(statusCode)) {
            return "c8y_ua_DataValueAbnormal_" + event.getNodeId();
        }
        return String.format("%s%s_%s_%s", "c8y_ua_DataValueAbnormal_", event.getNodeId(),
                statusCode.getName(), statusCode.getValue());

    }

    /**
     * Includes the status code's name, value and description when there is a status code, and only
     * the node id otherwise.
     */
    private String getAlarmText(BaseDataValueEvent event) {
        StatusCode statusCode = Objects.isNull(event.getValue()) ? null : event.getValue().getStatusCode();

        if (Objects.isNull(statusCode)) {
            return String.format("Node %s has abnormal value. Skipping this read", event.getNodeId());
        }
        return String.format("Node %s has abnormal value with status code: %s %s %s. Skipping this read",
                event.getNodeId(), statusCode.getName(), statusCode.getValue(), statusCode.getDescription());

    }
}
