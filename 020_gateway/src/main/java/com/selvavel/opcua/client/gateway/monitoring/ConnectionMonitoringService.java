/*
 * Tracks the health of each OPC UA server connection and turns what it sees into platform events,
 * alarms and MBean connected/disconnected status. monitor() walks the servers that currently have
 * a client and compares each client's session ID with the one stored in activeSessions. Only when
 * the session is unchanged does it run a throttled test call, whose duration is kept per server
 * until takeServerResponseTime collects it. A missing session or a failed test creates a
 * connection-dropped alarm and publishes ServerConnectionDroppedEvent. A new session ID publishes
 * ConnectionEstablishedEvent and ReestablishConnectionEvent; the on… handlers create events, raise
 * or clear alarms, and record session IDs in the same maps, keyed by the server's inventory ID
 * string.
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
import com.selvavel.sdk.client.QueryParam;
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
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class ConnectionMonitoringService {

	private static final Logger log = LoggerFactory.getLogger(ConnectionMonitoringService.class);

	private static final String UA_SERVER_CONNECTION_FAILED_ALARM_SEVERITY = "CRITICAL";
	/**
	 * Look-back window for duplicate suppression: an active, unresolved dropped alarm created
	 * within the last 60 minutes stops a new one from being created.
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
	 * Last known session per server, keyed by inventory ID value; a reported session that differs
	 * from the entry, or has no entry, counts as a new connection.
	 */
	final Map<String, NodeId> activeSessions = new ConcurrentHashMap<>();
	/**
	 * Time of the last test call per server, used to run testConnection at most once per
	 * hardCheckInterval.
	 */
	final Map<String, DateTime> hardCheckDateTimes = new ConcurrentHashMap<>();
	/**
	 * Milliseconds between test calls for one server, 20000 unless configured.
	 */
	@Value("${gateway.monitoring.interval:20000}")
	private int hardCheckInterval;
	/**
	 * Round-trip time in milliseconds of the last successful test call per server, held until
	 * taken.
	 */
	private final Map<String, BigDecimal> responseTimes = new ConcurrentHashMap<>();

	/**
	 * Servers without a client are skipped; the test call runs only when the session is unchanged,
	 * because a missing or changed session has already triggered its own events this cycle.
	 */
	public void monitor() {
		Collection<ServerIdentifier> allServers = connectionManager.getAllServerIdentifiers();
		for (ServerIdentifier serverId : allServers) {
			Optional<OpcuaClient> connection = connectionManager.getConnection(serverId);
			connection.ifPresent(client -> {
				boolean noChangesDetected = monitorSession(serverId, client);
				if (noChangesDetected) {
					doHardCheckIfNeeded(serverId, client);
				}
			});
		}
	}

	/**
	 * Creates the connected event, then clears every active, unresolved connection-failed alarm
	 * for that server; any failure is logged and not rethrown.
	 */
	public void onServerConnected(ServerConnectedEvent event) {
		try {
			eventRepository.createEvent(
					event.getServerIdentifier().getInventoryIdentifier(),
					"c8y_ua_ServerConnected",
					String.format("Server [%s] connected", event.getServerIdentifier().getInventoryIdentifier().getValue())
			);
			AlarmFilter connectionFailedFilter = new AlarmFilter()
					.byType("c8y_ua_ServerConnectionFailed")
					.bySource(event.getServerIdentifier().getInventoryIdentifier())
					.byStatus(SelvavelAlarmStatuses.ACTIVE)
					.byResolved(false);
			alarmRepository.clearAlarmsByFilter(connectionFailedFilter);
		} catch (Exception e) {
			log.error("Unable to handle server connected event, monitoring events/alarms might not be created or cleared", e);
		}
	}

	/**
	 * Marks the server disconnected in the MBean by name before raising a CRITICAL alarm that
	 * carries the event's message as the reason.
	 */
	public void onServerConnectionFailed(ServerConnectionFailedEvent event) {
		try {
			mBean.markServerDisconnected(event.getServerIdentifier().getName());
			alarmRepository.create(
					event.getServerIdentifier().getInventoryIdentifier(),
					"c8y_ua_ServerConnectionFailed",
					UA_SERVER_CONNECTION_FAILED_ALARM_SEVERITY,
					String.format("Failed to connect to server [%s], reason: %s", event.getServerIdentifier().getInventoryIdentifier().getValue(), event.getMessage())
			);
		} catch (Exception e) {
			log.error("Unable to create connection failed alarm, server: {}", event.getServerIdentifier().getInventoryIdentifier(), e);
		}
	}

	public void onServerDisconnected(ServerDisconnectedEvent event) {
		try {
			mBean.markServerDisconnected(event.getServerIdentifier().getName());
			createServerDisconnectedEvent(event);
		} catch (Exception e) {
			log.error("Unable to create event on server disconnection", e);
		}
	}

	/**
	 * The finally block records the session even if creating the event or clearing the dropped
	 * alarm throws.
	 */
	public void onConnectionEstablished(ConnectionEstablishedEvent event) {
		try {
			createConnectionEstablishedEvent(event.getServerId());
			clearConnectionDroppedAlarm(event.getServerId());
		} finally {
			// ConcurrentHashMap rejects null values, hence the check
			if (Objects.nonNull(event.getSessionId())) {
				activeSessions.put(event.getServerId(), event.getSessionId());
			}
		}
	}

	/**
	 * Returns true only when the client's current session ID equals the stored one. For example,
	 * with no stored entry and a client reporting session S, the equals check fails,
	 * handleSessionChanged publishes ConnectionEstablishedEvent with false as its flag, stores S,
	 * and the method returns false, so no test call runs this cycle.
	 */
	private boolean monitorSession(ServerIdentifier serverId, OpcuaClient connection) {
		Optional<NodeId> sessionIdMaybe = connection.getSessionId();
		final String serverIdString = serverId.getInventoryIdentifier().getValue();
		if (log.isTraceEnabled()) {
			log.trace("Old session: {}, new session: {}", activeSessions.get(serverIdString), sessionIdMaybe.orElse(null));
		}
		if (sessionIdMaybe.isPresent()) {
			mBean.markServerConnected(serverId.getName());
		}
		if (!sessionIdMaybe.isPresent()) {
			mBean.markServerDisconnected(serverId.getName());
			handleSessionMissing(serverIdString);
			return false;
		}
		// A missing entry gives null, which never equals the present session, so the first session
		// seen counts as a change.
		if (!sessionIdMaybe.get().equals(activeSessions.get(serverIdString))) {
			handleSessionChanged(serverId.getInventoryIdentifier().getValue(), sessionIdMaybe.get());
			eventPublisher.publishEvent(new ReestablishConnectionEvent(serverId));
			return false;
		}
		return true;
	}

	/**
	 * Leaves the stored session in activeSessions as it was.
	 */
	private void handleSessionMissing(final String serverIdString) {
		log.warn("Connection session to server {} is missing", serverIdString);
		createConnectionDroppedAlarm(serverIdString);
		eventPublisher.publishEvent(new ServerConnectionDroppedEvent(serverIdString));
	}

	/**
	 * The third event argument is true only when a previous session was recorded; the finally
	 * block stores the new session even if publishing throws, so the next cycle sees it as
	 * unchanged.
	 */
	private void handleSessionChanged(final String serverIdString, final NodeId newSession) {
		try {
			NodeId oldSessionId = activeSessions.get(serverIdString);
			log.info("Established connection to server: {} session ID : {} -> {}", serverIdString, oldSessionId, newSession);
			eventPublisher.publishEvent(new ConnectionEstablishedEvent(serverIdString, newSession, Objects.nonNull(oldSessionId)));
		} finally {
			activeSessions.put(serverIdString, newSession);
		}
	}

	private void doHardCheckIfNeeded(ServerIdentifier serverIdentifier, OpcuaClient connection) {
		String serverId = serverIdentifier.getInventoryIdentifier().getValue();
		DateTime lastHardCheck = hardCheckDateTimes.get(serverId);
		// For example, with the default interval and a last check at 10:00:00, the next check runs
		// only on a call after 10:00:20.
		boolean timeToCheck = Objects.isNull(lastHardCheck) || lastHardCheck.plusMillis(hardCheckInterval).isBefore(DateTime.now());
		if (!timeToCheck) {
			return;
		}
		// The timestamp is set before the call, so a failing test also waits a full interval
		// before the next attempt.
		hardCheckDateTimes.put(serverId, DateTime.now());
		long start = System.currentTimeMillis();
		try {
			connection.testConnection();
			long end = System.currentTimeMillis();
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
	 * Removing the entry means each measured time is returned once; null when no test has
	 * succeeded since the last take.
	 */
	BigDecimal takeServerResponseTime(final String serverId) {
		return responseTimes.remove(serverId);
	}

	private void createConnectionEstablishedEvent(final String serverId) {
		try {
			eventRepository.createEvent(GId.asGId(serverId), "c8y_ua_ConnectionEstablished", "Connection established to server: " + serverId);
		} catch (Exception e) {
			log.error("Unable to create event on connection established, server: {}", serverId, e);
		}
	}

	/**
	 * Any failure while building the filter or creating the alarm is logged, not thrown.
	 */
	private void createConnectionDroppedAlarm(final String serverId) {
		try {
			AlarmFilter alarmFilter = new AlarmFilter()
					.byStatus(SelvavelAlarmStatuses.ACTIVE)
					.bySource(GId.asGId(serverId))
					.byType("c8y_ua_ConnectionDropped")
					.byResolved(false)
					.byFromDate(DateTime.now().minusMinutes(CONNECTION_DROPPED_ALARM_BREAK_DURATION_MINUTES).toDate());
			// Stays null if the lookup fails; CollectionUtils.isEmpty treats null as empty, so a
			// failed lookup still leads to a new alarm.
			List<AlarmRepresentation> activeAlarms = null;
			try {
				activeAlarms = alarmRepository.getAlarmsByFilter(alarmFilter).get(1, new QueryParam[0]).getAlarms();
			} catch (Exception e) {
				log.warn("Unable to get ACTIVE connection dropped alarm", e);
			}
			if (CollectionUtils.isEmpty(activeAlarms)) {
				alarmRepository.create(GId.asGId(serverId), "c8y_ua_ConnectionDropped",
						UA_SERVER_CONNECTION_FAILED_ALARM_SEVERITY, "Connection dropped on server: " + serverId);
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Connection dropped alarm is still ACTIVE, don't create another one.");
				}
			}
		} catch (Exception e) {
			log.error("Unable to create alarm on connection dropped, server: {}", serverId, e);
		}
	}

	/**
	 * Unlike creation, no date limit applies: all active, unresolved dropped alarms for the server
	 * are cleared.
	 */
	private void clearConnectionDroppedAlarm(final String serverId) {
		AlarmFilter alarmFilter = new AlarmFilter()
				.byStatus(SelvavelAlarmStatuses.ACTIVE)
				.bySource(GId.asGId(serverId))
				.byType("c8y_ua_ConnectionDropped")
				.byResolved(false);
		try {
			alarmRepository.clearAlarmsByFilter(alarmFilter);
		} catch (Exception e) {
			log.warn("Unable to clear connection dropped alarm, server: {}", serverId, e);
		}
	}

	/**
	 * Falls back to the gateway device as source when the server's managed object is null or the
	 * lookup throws SDKException; a 404 is not logged. Exceptions from createEvent propagate to
	 * onServerDisconnected, which logs them.
	 */
	private void createServerDisconnectedEvent(final ServerDisconnectedEvent event) {
		GId eventSource = event.getServerIdentifier().getInventoryIdentifier();
		try {
			ManagedObjectRepresentation serverMO = inventoryRepository.get(eventSource);
			if (Objects.isNull(serverMO)) {
				eventSource = gatewayManager.getGatewayDetails().getGatewayDevice().getId();
			}
		} catch (SDKException e) {
			if (e.getHttpStatus() != 404) {
				log.warn("Unable to get serer managed object for server: {}", eventSource.getValue(), e);
			}
			eventSource = gatewayManager.getGatewayDetails().getGatewayDevice().getId();
		}
		// The description uses the ServerIdentifier's string form, not the inventory ID value.
		eventRepository.createEvent(
				eventSource,
				"c8y_ua_ServerDisconnected",
				String.format("Server [%s] disconnected", event.getServerIdentifier())
		);
	}
}
