/*
 * Turns per-node data value status events into pending alarm work, and a scheduled flush carries
 * that work out against the platform. An abnormal status code queues an alarm for creation unless
 * one is already pending or active, and it cancels any pending clear. A successful read or a data
 * change drops any pending creation and queues a clear for an alarm that is already active. Each
 * flush clears alarms first, then creates them. It then writes the full active-alarm map of every
 * server whose alarms changed back to inventory. setupAlarmToClear and the post-creation block in
 * executeAlarmCreation share this handler's monitor, so a back-to-normal event that arrives while
 * an alarm is being created still ends in a clear.
 */
package com.selvavel.opcua.client.gateway.datavalue.handler;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.bootstrap.model.BootstrapReadyEvent;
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
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class DataValueStatusHandler {

    private static final Logger log = LoggerFactory.getLogger(DataValueStatusHandler.class);

    private final DataValueStatusAlarmRepository valAlarmRepository;
    private final GatewayManager gatewayManager;

    /**
     * Runs as order 2 among the BootstrapReadyEvent listeners. It restores each gateway server's
     * active-alarm map from inventory, so that later back-to-normal events can find the alarm id
     * they need to clear.
     */
    @EventListener(BootstrapReadyEvent.class)
    @Order(2)
    public void loadPersistedToRepository() {
        Collection<ManagedObjectRepresentation> servers = gatewayManager.getAllGatewayServers();
        log.debug("Bootstrap ready event received. Loading data value abnormal alarms for server {}", servers);
        for (ManagedObjectRepresentation server : servers) {
            log.info("Loading active data value abnormal alarms for server {}", server.getId());
            valAlarmRepository.loadActiveAlarms(server.getId());
        }
    }

    @EventListener(ValueAbnormalStatusCodeEvent.class)
    public void onValueAbnormalStatusCodeEvent(ValueAbnormalStatusCodeEvent event) {
        setupAlarmToCreate(event);
    }

    @EventListener(ValueReadSuccessfulEvent.class)
    public void onValueReadSuccessfulEvent(ValueReadSuccessfulEvent event) {
        setupAlarmToClear(event);
    }

    @EventListener(DataChangedEvent.class)
    public void onValueDataChangedEvent(DataChangedEvent event) {
        setupAlarmToClear(event);
    }

    /**
     * The interval comes from a property and defaults to 10000 ms. The maps are the repository's
     * live ConcurrentHashMaps, so entries can be removed while the loops below iterate over them.
     */
    @Scheduled(fixedRateString = "${gateway.datavalue.abnormalAlarms.flushInterval:10000}")
    public void handleAlarmsCreationAndClearing() {
        Map<String, Map<String, BaseDataValueEvent>> alarmsToCreate = valAlarmRepository.getAlarmsToCreate();
        Map<String, Map<String, String>> alarmsToClear = valAlarmRepository.getAlarmsToClear();

        Set<String> serversWithChangedActiveAlarms = new HashSet<>();

        // A flush never sees a node both pending creation and pending clear from events alone,
        // because each setup method removes the other entry. The one exception is a creation
        // cancelled mid-call, which queues its clear for the next run.
        for (Entry<String, Map<String, String>> alarmsToClearForServer : alarmsToClear.entrySet()) {
            // Execute alarm clearing
            for (Entry<String, String> alarmToClearForServer : alarmsToClearForServer.getValue().entrySet()) {
                // This is true only when the platform accepted the clear. On failure the entry
                // stays in both maps and is retried on the next flush.
                if (executeAlarmClearing(alarmsToClearForServer.getKey(), alarmToClearForServer)) {
                    // That means that the corresponding active alarm should be persisted as it
                    // changed
                    serversWithChangedActiveAlarms.add(alarmsToClearForServer.getKey());
                }
            }
        }

        for (Entry<String, Map<String, BaseDataValueEvent>> alarmsToCreateForServer : alarmsToCreate.entrySet()) {
            // Execute alarm creation
            for (Entry<String, BaseDataValueEvent> alarmToCreateForServer : alarmsToCreateForServer.getValue()
                    .entrySet()) {
                // When creation fails, the entry stays in the to-create map, and the next flush
                // tries again.
                if (executeAlarmCreation(alarmsToCreateForServer.getKey(), alarmToCreateForServer)) {
                    // That means that the corresponding active alarm should be persisted as it
                    // changed
                    serversWithChangedActiveAlarms.add(alarmsToCreateForServer.getKey());
                }
            }

        }

        // Writes one inventory update per changed server, not one per alarm.
        for (String serverId : serversWithChangedActiveAlarms) {
            // Persist again all active alarms for every server that new alarms where
            // created or removed in this run
            valAlarmRepository.persistActiveAlarmsForServer(serverId);
        }
    }

    private boolean executeAlarmClearing(String serverId, Entry<String, String> alarmToClearForServer) {
        String nodeId = alarmToClearForServer.getKey();

        log.info("Data value of node {} of server with id {} is back to normal. Clearing data value abnormal alarm",
                nodeId, serverId);

        // The stored alarm id string is turned back into a GId for the platform call.
        if (valAlarmRepository.clearAlarmForServer(serverId, nodeId, GId.asGId(alarmToClearForServer.getValue()))
                .isPresent()) {
            // Only remove from active and to clear if alarm was cleared from the platform as well
            valAlarmRepository.removeFromActiveAlarms(serverId, nodeId);
            valAlarmRepository.removeFromAlarmsToClear(serverId, nodeId);

            return true;
        }

        return false;
    }

    /**
     * The platform call runs outside the monitor, so setupAlarmToClear may run during it. That
     * call can remove the pending entry while it still finds no active alarm to schedule for
     * clearing.
     */
    private boolean executeAlarmCreation(String serverId, Entry<String, BaseDataValueEvent> alarmToCreateForServer) {
        log.info("Data Value of node {} of server with id {} is abnormal. Creating data value abnormal alarm",
                alarmToCreateForServer.getKey(), serverId);

        Optional<AlarmRepresentation> abnormalValAlarm = valAlarmRepository.createAlarmForServer(serverId,
                alarmToCreateForServer.getValue());

        if (abnormalValAlarm.isPresent()) {
            // The check, the active registration and the compensating clear happen together under
            // the monitor that setupAlarmToClear also holds. A back-to-normal event therefore
            // lands either before all three or after all three.
            synchronized (this) {
                // A back-to-normal event during creation has already removed the pending entry
                boolean cancelled = !valAlarmRepository.containedInAlarmToCreateForServerNode(serverId,
                        alarmToCreateForServer.getKey());
                // The alarm is recorded as active even when cancelled, so the clear step can later
                // remove it from the active map.
                setupActiveAlarm(alarmToCreateForServer.getValue(), abnormalValAlarm.get());
                if (cancelled) {
                    // Example: node N goes abnormal and is pending. While the platform creates
                    // alarm A, a successful read removes the pending entry and finds no active
                    // alarm. Here A becomes active and is queued for clearing, so the next flush
                    // clears it.
                    valAlarmRepository.setAlarmToClearForServer(serverId, alarmToCreateForServer.getKey(),
                            abnormalValAlarm.get().getId());
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Dropping the pending creation first means an abnormal event that no flush has handled yet
     * never produces an alarm.
     */
    private synchronized void setupAlarmToClear(BaseDataValueEvent event) {
        String serverId = event.getServerId();
        String nodeId = event.getNodeId();

        valAlarmRepository.removeFromAlarmsToCreate(serverId, nodeId);

        Optional<GId> alarm = valAlarmRepository.getActiveAlarmsForServerNode(serverId, nodeId);
        if (alarm.isPresent()) {
            // Setup alarm to clear only if active alarm exists
            valAlarmRepository.setAlarmToClearForServer(serverId, nodeId, alarm.get());
        }
    }

    /**
     * Repeated abnormal events for the same node are ignored while an alarm is pending or active.
     * The pending clear is always removed, so an active alarm that was about to be cleared stays
     * raised.
     */
    private void setupAlarmToCreate(BaseDataValueEvent event) {
        String serverId = event.getServerId();
        String nodeId = event.getNodeId();

        if (!valAlarmRepository.containedInAlarmToCreateForServerNode(serverId, nodeId)
                && !valAlarmRepository.containedInActiveAlarmForServerNode(serverId, nodeId)) {
            // Setup a new alarm to be created only if no alarms exist already of that type
            valAlarmRepository.setAlarmToCreateForServer(serverId, nodeId, event);
        }

        valAlarmRepository.removeFromAlarmsToClear(serverId, nodeId);
    }

    /**
     * Called once the platform returns the created alarm. It moves the node from pending creation
     * to active, keyed by the returned alarm id.
     */
    private void setupActiveAlarm(BaseDataValueEvent event, AlarmRepresentation alarmRepresentation) {
        String serverId = event.getServerId();
        String nodeId = event.getNodeId();

        valAlarmRepository.removeFromAlarmsToCreate(serverId, nodeId);

        valAlarmRepository.setActiveAlarmForServer(serverId, nodeId, alarmRepresentation.getId());
    }

    @Autowired
    public DataValueStatusHandler(DataValueStatusAlarmRepository valAlarmRepository, GatewayManager gatewayManager) {
        this.valAlarmRepository = valAlarmRepository;
        this.gatewayManager = gatewayManager;
    }

}
