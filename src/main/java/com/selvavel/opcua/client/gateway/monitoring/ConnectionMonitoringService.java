/*
 * Watches the session state of each OPC UA server connection and reports changes as platform
 * events, alarms and JMX state. A scheduled loop compares each client's current session id with
 * the one recorded in activeSessions. A missing session raises a dropped alarm and publishes
 * ServerConnectionDroppedEvent. A new or different session publishes ConnectionEstablishedEvent
 * and ReestablishConnectionEvent. An unchanged session allows a periodic test call, whose timing
 * is stored for takeServerResponseTime. Listeners for connected, failed, disconnected and
 * established events create or clear the matching events and alarms. Each event and alarm
 * repository call runs inside a try block that logs failures, so a platform error does not stop
 * monitoring.
 */
package com.selvavel.opcua.client.gateway.monitoring;

import com.selvavel.model.event.SelvavelAlarmStatuses;
import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.connection.model.ConnectionEstablishedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ReestablishConnectionEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerConnectedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerConnectionDroppedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerConnectionFailedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerDisconnectedEvent;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.platform.repository.EventRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.alarm.AlarmFilter;
import com.galbevo.ua.stack.builtintypes.NodeId;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ConnectionMonitoringService {
    private static final Logger log = LoggerFactory.getLogger(ConnectionMonitoringService.class);

    /**
     * Severity given to the alarm raised when a connection attempt fails.
     */
    private static final String UA_SERVER_CONNECTION_FAILED_ALARM_SEVERITY = "CRITICAL";
    /**
     * Window for dropped-connection alarms: an active, unresolved one created within the last 60
     * minutes stops a new one from being created.
     */
    private static final int CONNECTION_DROPPED_ALARM_BREAK_DURATION_MINUTES = 60;

    @Autowired
    private ConnectionManager connectionManager;

    @Autowired
    private ApplicationEventPublisher eventPublisher;

    @Autowired
    private EventRepository eventRepository;

    @Autowired
    private AlarmRepository alarmRepository;

    @Autowired
    private GatewayManager gatewayManager;

    @Autowired
    private InventoryRepository inventoryRepository;

    @Autowired
    private ServerMonitoringMBean mBean;

    /**
     * Minimum gap in milliseconds between test calls to the same server; the default is 20000.
     */
    @Value("${gateway.monitoring.interval:20000}")
    private int hardCheckInterval;

    /**
     * Map serverId->sessionId
     */
    final Map<String, NodeId> activeSessions = new ConcurrentHashMap<>();

    /**
     * Time of the last test call per server id string. It is written before the call, so a failed
     * test also waits a full interval.
     */
    final Map<String, DateTime> hardCheckDateTimes = new ConcurrentHashMap<>();

    /**
     * Duration of the latest successful test call in milliseconds per server id; an entry is
     * removed when it is read.
     */
    private final Map<String, BigDecimal> responseTimes = new ConcurrentHashMap<>();

    /**
     * Starts again 3000 ms after the previous run ends by default; a server with no current
     * connection is skipped for that pass.
     */
    @Scheduled(fixedDelayString = "${gateway.connectionMonitoring.fixedDelay:3000}")
    public void monitor() {
        Collection<ServerIdentifier> allServers = connectionManager.getAllServerIdentifiers();
        for (ServerIdentifier serverId : allServers) {
            Optional<OpcuaClient> connection = connectionManager.getConnection(serverId);

            connection.ifPresent( client -> {
            	// True only when a session exists and matches the recorded one; after any change
            	// or loss, the test call waits for a later pass.
            	boolean noChangesDetected = monitorSession(serverId, client);

            	if (noChangesDetected) {
            		doHardCheckIfNeeded(serverId, client);
            	}
            		 
            });
        }
    }

    /**
     * Records a connected event and clears active, unresolved connection-failed alarms on the
     * server's inventory object, the alarms onServerConnectionFailed creates.
     */
    @EventListener
    public void onServerConnected(ServerConnectedEvent event) {
        try {
            eventRepository.createEvent(event.getServerIdentifier().getInventoryIdentifier(),
                "c8y_ua_ServerConnected",
                String.format("Server [%s] connected", event.getServerIdentifier().getInventoryIdentifier().getValue())
                );

            // clear c8y_ua_ServerConnectionFailed alarm on C8Y
            AlarmFilter connectionFailedFilter = new AlarmFilter()
                .byType("c8y_ua_ServerConnectionFailed")
                .bySource(event.getServerIdentifier().getInventoryIdentifier())
                .byStatus(SelvavelAlarmStatuses.ACTIVE)
                .byResolved(false);
            alarmRepository.clearAlarmsByFilter(connectionFailedFilter);

        }
        catch (Exception e) {
            log.error("Unable to handle server connected event, monitoring events/alarms might not be created or cleared", e);
        }
    }

    @EventListener
    public void onServerConnectionFailed(ServerConnectionFailedEvent event) {
        try {
        	// JMX state is updated before the alarm call, so the server shows as disconnected even
        	// if alarm creation fails.
        	mBean.markServerDisconnected(event.getServerIdentifier().getName());
        	
            alarmRepository.create(
                event.getServerIdentifier().getInventoryIdentifier(),
                "c8y_ua_ServerConnectionFailed",
                UA_SERVER_CONNECTION_FAILED_ALARM_SEVERITY,
                String.format("Failed to connect to server [%s], reason: %s", event.getServerIdentifier().getInventoryIdentifier().getValue(), event.getMessage())
            );
        }
        catch (Exception e) {
            log.error("Unable to create connection failed alarm, server: {}", event.getServerIdentifier().getInventoryIdentifier(), e);
        }
    }

    @EventListener
    public void onServerDisconnected(ServerDisconnectedEvent event) {
        try {
        	mBean.markServerDisconnected(event.getServerIdentifier().getName());
        	
            createServerDisconnectedEvent(event);
        }
        catch (Exception e) {
            log.error("Unable to create event on server disconnection", e);
        }
    }

    @EventListener
    public void onConnectionEstablished(ConnectionEstablishedEvent event) {
        try {
            createConnectionEstablishedEvent(event.getServerId());
            clearConnectionDroppedAlarm(event.getServerId());
        }
        finally {
            // The finally block records the session even if event creation throws. A null id is
            // skipped because ConcurrentHashMap rejects null values.
            if(Objects.nonNull(event.getSessionId())) {
                activeSessions.put(event.getServerId(), event.getSessionId());
            }
        }
    }

    /**
     * Returns false on any change or missing session. Example: on the first pass after connecting,
     * no session is recorded, the ids differ, and the change path runs with no old session.
     */
    private boolean monitorSession(ServerIdentifier serverId, OpcuaClient connection) {
        Optional<NodeId> sessionIdMaybe = connection.getSessionId();
        String serverIdString = serverId.getInventoryIdentifier().getValue();
        if (log.isTraceEnabled()) {
            log.trace("Old session: {}, new session: {}", activeSessions.get(serverIdString), sessionIdMaybe.orElse(null));
        }
        if (sessionIdMaybe.isPresent()) {
        	mBean.markServerConnected(serverId.getName());
        }
        // A missing session repeats the dropped path on every pass until a session appears;
        // createConnectionDroppedAlarm limits how many alarms that produces.
        if (!sessionIdMaybe.isPresent()) {
        	mBean.markServerDisconnected(serverId.getName());
            handleSessionMissing(serverIdString);
            return false;
        } else if (!sessionIdMaybe.get().equals(activeSessions.get(serverIdString))) {
            handleSessionChanged(serverId.getInventoryIdentifier().getValue(), sessionIdMaybe.get());
            // Published after the session is recorded, so listeners reacting to it see the new id
            // in activeSessions.
            eventPublisher.publishEvent(new ReestablishConnectionEvent(serverId));
            return false;
        }
        
        return true;
    }

	private void handleSessionMissing(String serverIdString) {
		log.warn("Connection session to server {} is missing", serverIdString);

		createConnectionDroppedAlarm(serverIdString);
		eventPublisher.publishEvent(new ServerConnectionDroppedEvent(serverIdString));
	}

    private void handleSessionChanged(String serverIdString, NodeId newSession) {
        try {
            NodeId oldSessionId = activeSessions.get(serverIdString);

            log.info("Established connection to server: {} session ID : {} -> {}", serverIdString, oldSessionId, newSession);
            // The boolean tells listeners whether an earlier session was recorded for this server,
            // which is false on the first connection seen.
            eventPublisher.publishEvent(new ConnectionEstablishedEvent(serverIdString, newSession, Objects.nonNull(oldSessionId)));
        }
        finally {
            // Stored in finally so the new id is kept even if publishing throws; otherwise the
            // next pass would detect the same change again.
            activeSessions.put(serverIdString, newSession);
        }
    }

    private void doHardCheckIfNeeded(ServerIdentifier serverIdentifier, OpcuaClient connection) {
    	String serverId = serverIdentifier.getInventoryIdentifier().getValue();
    	DateTime lastHardCheck = hardCheckDateTimes.get(serverId);
    	
    	// A check is due when none has run yet or the last one plus the interval is in the past.
    	// With 20000 ms, a check at t=0 allows the next only after t=20000 ms.
    	boolean timeToCheck = Objects.isNull(lastHardCheck) || lastHardCheck.plusMillis(hardCheckInterval).isBefore(DateTime.now());
        if (!timeToCheck) {
            return;
        }

        hardCheckDateTimes.put(serverId, DateTime.now());
        long start = System.currentTimeMillis();
        
        try {
            connection.testConnection();
            long end = System.currentTimeMillis();
            
            // Only a successful call records a duration; a failed one leaves any earlier value in
            // place.
            responseTimes.put(serverId, new BigDecimal(end - start));

            mBean.markServerConnected(serverIdentifier.getName());
        } catch (OpcuaClientException e) {
            log.warn("Test connection failed on server: {}, publishing event", serverId, e);

            createConnectionDroppedAlarm(serverId);

            eventPublisher.publishEvent(new ServerConnectionDroppedEvent(serverId));
            
            mBean.markServerDisconnected(serverIdentifier.getName());
        }
    }
    
    /**
     * Returns and removes the latest response time, so each value is read once; the result is null
     * if no successful check ran since the last call.
     */
    BigDecimal takeServerResponseTime(String serverId) {
    	return responseTimes.remove(serverId);
    }

    /**
     * Errors are logged here and not rethrown, so onConnectionEstablished still goes on to clear
     * the dropped alarm.
     */
    private void createConnectionEstablishedEvent(String serverId) {
        try {
            eventRepository.createEvent(
                GId.asGId(serverId),
                "c8y_ua_ConnectionEstablished",
                "Connection established to server: " + serverId
            );
        }
        catch (Exception e) {
            log.error("Unable to create event on connection established, server: {}", serverId, e);
        }
    }

    private void createConnectionDroppedAlarm(String serverId) {
        try {
            AlarmFilter alarmFilter = new AlarmFilter()
                .byStatus(SelvavelAlarmStatuses.ACTIVE)
                .bySource(GId.asGId(serverId))
                .byType("c8y_ua_ConnectionDropped")
                .byResolved(false)
                .byFromDate(DateTime.now().minusMinutes(CONNECTION_DROPPED_ALARM_BREAK_DURATION_MINUTES).toDate());

            // activeAlarms stays null if the lookup throws. CollectionUtils.isEmpty treats null as
            // empty, so a failed lookup leads to creating an alarm rather than skipping it.
            List<AlarmRepresentation> activeAlarms = null;
            try {
                activeAlarms = alarmRepository.getAlarmsByFilter(alarmFilter).get(1).getAlarms();
            }
            catch (Exception e) {
                log.warn("Unable to get ACTIVE connection dropped alarm", e);
            }

            if (CollectionUtils.isEmpty(activeAlarms)) {
                alarmRepository.create(
                    GId.asGId(serverId),
                    "c8y_ua_ConnectionDropped",
                    "CRITICAL",
                    "Connection dropped on server: " + serverId
                );
            }
            else if (log.isDebugEnabled()) {
                log.debug("Connection dropped alarm is still ACTIVE, don't create another one.");
            }
        }
        catch (Exception e) {
            log.error("Unable to create alarm on connection dropped, server: {}", serverId, e);
        }
    }

    private void clearConnectionDroppedAlarm(String serverId) {
        // Clears active, unresolved dropped alarms for the server, without the 60-minute window
        // used when creating them.
        AlarmFilter alarmFilter = new AlarmFilter()
            .byStatus(SelvavelAlarmStatuses.ACTIVE)
            .bySource(GId.asGId(serverId))
            .byType("c8y_ua_ConnectionDropped")
            .byResolved(false);

        try {
            alarmRepository.clearAlarmsByFilter(alarmFilter);
        }
        catch (Exception e) {
            log.warn("Unable to clear connection dropped alarm, server: {}", serverId, e);
        }
    }

    private void createServerDisconnectedEvent(ServerDisconnectedEvent event) {
        GId eventSource = event.getServerIdentifier().getInventoryIdentifier();

        try {
            // A null result or an SDK error switches the event source to the gateway device, so
            // the event is created there instead.
            ManagedObjectRepresentation serverMO = inventoryRepository.get(eventSource);

            if (Objects.isNull(serverMO)) {
                eventSource = gatewayManager.getGatewayDetails().getGatewayDevice().getId();
            }
        }
        catch (SDKException e) {
            // A 404 falls back quietly; other HTTP statuses are logged as a warning before the
            // same fallback.
            if (e.getHttpStatus() != 404) {
                log.warn("Unable to get serer managed object for server: {}", eventSource.getValue(), e);
            }
            eventSource = gatewayManager.getGatewayDetails().getGatewayDevice().getId();
        }

        // Created outside the try, so a failure here reaches the catch in onServerDisconnected.
        eventRepository.createEvent(eventSource, "c8y_ua_ServerDisconnected", 
        		String.format("Server [%s] disconnected", event.getServerIdentifier()));
    }
}
