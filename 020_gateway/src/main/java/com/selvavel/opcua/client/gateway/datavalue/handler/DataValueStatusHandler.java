/*
 * Tracks abnormal data-value alarms per server and node through the repository, which holds a
 * queue of alarms to create, a queue of alarms to clear and the set of active alarm ids. The event
 * callbacks only queue work. An abnormal status code queues a creation, and a successful read or a
 * data change queues clearing of the active alarm. handleAlarmsCreationAndClearing then empties
 * both queues, running clearings before creations. It persists the active alarms once for each
 * server whose set changed. A creation or clearing that fails stays queued and is retried on the
 * next run.
 */
package com.selvavel.opcua.client.gateway.datavalue.handler;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.datavalue.repository.DataValueStatusAlarmRepository;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueAbnormalStatusCodeEvent;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.ValueReadSuccessfulEvent;
import com.selvavel.opcua.client.gateway.subscription.model.DataChangedEvent;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Service;

@Service
public class DataValueStatusHandler {
    private static final Logger log = LoggerFactory.getLogger(DataValueStatusHandler.class);

    private final DataValueStatusAlarmRepository valAlarmRepository;
    private final GatewayManager gatewayManager;

    @Autowired
    public DataValueStatusHandler(DataValueStatusAlarmRepository valAlarmRepository,  GatewayManager gatewayManager) {
        this.valAlarmRepository = valAlarmRepository;
        this.gatewayManager = gatewayManager;
    }

    /**
     * Asks the repository to load the active alarms for each gateway server id, one call per
     * server; if there are no servers, nothing is loaded.
     */
    @Order(2)
    public void loadPersistedToRepository() {
        Collection<ManagedObjectRepresentation> servers = gatewayManager.getAllGatewayServers();
        log.debug("Bootstrap ready event received. Loading data value abnormal alarms for server {}", servers);
        for (ManagedObjectRepresentation server : servers) {
            log.info("Loading active data value abnormal alarms for server {}", server.getId());
            valAlarmRepository.loadActiveAlarms(server.getId());
        }
    }

    public void onValueAbnormalStatusCodeEvent(ValueAbnormalStatusCodeEvent event) {
        setupAlarmToCreate(event);
    }

    public void onValueReadSuccessfulEvent(ValueReadSuccessfulEvent event) {
        setupAlarmToClear(event);
    }

    public void onValueDataChangedEvent(DataChangedEvent event) {
        setupAlarmToClear(event);
    }

    /**
     * Each successful clearing or creation marks its server. Persisting then runs once per marked
     * server, however many nodes changed. For example, two nodes cleared on server A and one alarm
     * created on server B give two persist calls.
     */
    public void handleAlarmsCreationAndClearing() {
        Map<String, Map<String, BaseDataValueEvent>> alarmsToCreate = valAlarmRepository.getAlarmsToCreate();
        Map<String, Map<String, String>> alarmsToClear = valAlarmRepository.getAlarmsToClear();

        // A set, so a server with several changed nodes is persisted only once.
        Set<String> serversWithChangedActiveAlarms = new HashSet<>();

        for (var alarmsToClearForServer : alarmsToClear.entrySet()) {
            for (var alarmToClearForServer : alarmsToClearForServer.getValue().entrySet()) {
                if (executeAlarmClearing(alarmsToClearForServer.getKey(), alarmToClearForServer)) {
                    serversWithChangedActiveAlarms.add(alarmsToClearForServer.getKey());
                }
            }
        }

        for (var alarmsToCreateForServer : alarmsToCreate.entrySet()) {
            for (var alarmToCreateForServer : alarmsToCreateForServer.getValue().entrySet()) {
                if (executeAlarmCreation(alarmsToCreateForServer.getKey(), alarmToCreateForServer)) {
                    serversWithChangedActiveAlarms.add(alarmsToCreateForServer.getKey());
                }
            }
        }

        for (String serverId : serversWithChangedActiveAlarms) {
            valAlarmRepository.persistActiveAlarmsForServer(serverId);
        }
    }

    /**
     * The entry value is the alarm id as a string, converted to a GId for clearing. Only when the
     * repository returns a cleared alarm are the node's active alarm and its queued clearing
     * removed, and true returned.
     */
    private boolean executeAlarmClearing(String serverId, Map.Entry<String, String> alarmToClearForServer) {
        String nodeId = alarmToClearForServer.getKey();
        log.info("Data value of node {} of server with id {} is back to normal. Clearing data value abnormal alarm", nodeId, serverId);
        if (valAlarmRepository.clearAlarmForServer(serverId, nodeId, GId.asGId(alarmToClearForServer.getValue())).isPresent()) {
            valAlarmRepository.removeFromActiveAlarms(serverId, nodeId);
            valAlarmRepository.removeFromAlarmsToClear(serverId, nodeId);
            return true;
        } else {
            // do not remove from activeAlarms if clearing the alarm fails
            return false;
        }
    }

    /**
     * On success, setupActiveAlarm moves the node from the create queue into the active alarms
     * under the new alarm's id. Returning true makes the caller persist that server's active
     * alarms.
     */
    private boolean executeAlarmCreation(String serverId, Map.Entry<String, BaseDataValueEvent> alarmToCreateForServer) {
        log.info("Data Value of node {} of server with id {} is abnormal. Creating data value abnormal alarm", alarmToCreateForServer.getKey(), serverId);
        Optional<AlarmRepresentation> abnormalValAlarm = valAlarmRepository.createAlarmForServer(serverId, alarmToCreateForServer.getValue());
        if (abnormalValAlarm.isPresent()) {
            setupActiveAlarm(alarmToCreateForServer.getValue(), abnormalValAlarm.get());
            return true;
        } else {
            // keep the alarm queued for creation if creating it fails
            return false;
        }
    }

    /**
     * Dropping a pending creation means a node that recovers before the next run never gets an
     * alarm. A clearing is queued only if the node has an active alarm id; otherwise nothing is
     * queued.
     */
    private void setupAlarmToClear(BaseDataValueEvent event) {
        String serverId = event.getServerId();
        String nodeId = event.getNodeId();

        valAlarmRepository.removeFromAlarmsToCreate(serverId, nodeId);

        Optional<GId> alarm = valAlarmRepository.getActiveAlarmsForServerNode(serverId, nodeId);
        if (alarm.isPresent()) {
            valAlarmRepository.setAlarmToClearForServer(serverId, nodeId, alarm.get());
        }
    }

    /**
     * The event is queued only if the node has neither a pending creation nor an active alarm.
     * Repeated abnormal events therefore keep the first queued event and never duplicate an alarm.
     */
    private void setupAlarmToCreate(BaseDataValueEvent event) {
        String serverId = event.getServerId();
        String nodeId = event.getNodeId();

        if (!valAlarmRepository.containedInAlarmToCreateForServerNode(serverId, nodeId) && !valAlarmRepository.containedInActiveAlarmForServerNode(serverId, nodeId)) {
            valAlarmRepository.setAlarmToCreateForServer(serverId, nodeId, event);
        }

        // Always runs, so a node that turns abnormal again before its clearing is executed keeps
        // its active alarm.
        valAlarmRepository.removeFromAlarmsToClear(serverId, nodeId);
    }

    /**
     * Records the new alarm's id as the node's active alarm and removes its pending creation.
     */
    private void setupActiveAlarm(BaseDataValueEvent event, AlarmRepresentation alarmRepresentation) {
        String serverId = event.getServerId();
        String nodeId = event.getNodeId();

        valAlarmRepository.removeFromAlarmsToCreate(serverId, nodeId);
        valAlarmRepository.setActiveAlarmForServer(serverId, nodeId, alarmRepresentation.getId());
    }
}
