/*
 * Reports gateway health to the platform and switches OPC UA communication off and back on
 * depending on how full the outgoing queues are. A bootstrap event supplies the gateway's managed
 * object id and records a start event; until then the monitoring job skips its work, as it also
 * does while platform credentials are missing. That job updates the firmware fragment and posts
 * measurements about repository queues, thread counts, cyclic reads, JVM memory, server response
 * times and connected servers. A second job compares queue sizes with a high limit to disable
 * communication and raise a critical alarm, and with a low threshold to clear that alarm and
 * enable communication again. Both jobs share the gateway id and the overload alarm reference held
 * between disabling and re-enabling.
 */
package com.selvavel.opcua.client.gateway.monitoring;

import c8y.Firmware;

import com.selvavel.model.event.SelvavelAlarmStatuses;
import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.model.idtype.GId;
import com.selvavel.model.measurement.MeasurementValue;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.bootstrap.model.BootstrapReadyEvent;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.configuration.InventoryUpdateProcessingModeConfiguration;
import com.selvavel.opcua.client.gateway.cyclicreader.CyclicReadExecutor;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.mappingsexecution.HttpPostQueue;
import com.selvavel.opcua.client.gateway.mappingsexecution.MappingsExecutor;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformProvider;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.platform.repository.EventRepository;
import com.selvavel.opcua.client.gateway.platform.repository.MeasurementRepository;
import com.selvavel.opcua.client.gateway.subscription.repository.SubscriptionRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.rest.representation.measurement.MeasurementRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.alarm.AlarmApi;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Service;

@Service
public class GatewayMonitoringService {

    private final static Logger log = LoggerFactory.getLogger(GatewayMonitoringService.class);

    /**
     * Alarm type of the critical alarm raised in disableOPCUAIfQueuesTooLarge when a queue is over
     * its limit.
     */
    public static final String GATEWAY_OVERLOAD_ALARM_TYPE = "c8y_ua_GatewayOverload";

    /**
     * Queue names below are written into the overload alarm text to say which queue overflowed.
     */
    public static final String MEASUREMENT_REPOSITORY = "Measurement Repository";

    public static final String EVENT_REPOSITORY = "Event Repository";

    public static final String ALARM_REPOSITORY = "Alarm Repository";

    public static final String HTTP_QUEUE = "HTTP Queue";

    @Autowired
    private GatewayGeneralConfiguration configuration;

    @Autowired
    private EventRepository eventRepository;

    @Autowired
    private AlarmRepository alarmRepository;

    @Autowired
    private HttpPostQueue httpPostQueue;

    @Autowired
    private MeasurementRepository measurementRepository;

    /**
     * Selects the bean named pmAwareInventoryRepository; setApplicationVersion updates through it
     * together with a processing mode from processingModeConfiguration.
     */
    @Autowired
    @Qualifier("pmAwareInventoryRepository")
    private InventoryRepository inventoryRepository;

    @Autowired
    private GatewayManager gatewayManager;

    @Autowired
    private ServerMonitoringMBean mbean;

    @Autowired
    private ThreadPoolTaskScheduler taskScheduler;

    @Autowired
    private MappingsExecutor mappingsExecutor;

    @Autowired
    private CyclicReadExecutor cyclicReadExecutor;

    @Autowired
    private PlatformProvider platformProvider;

    @Autowired
    private ConnectionMonitoringService connectionMonitoring;

    @Autowired
    private SubscriptionRepository subscriptionRepository;

    /**
     * Creates and clears the overload alarm directly. alarmRepository only builds the alarm
     * object, so sending it bypasses the repository queues whose sizes trigger it.
     */
    @Autowired
    private AlarmApi alarmApi;

    @Autowired
    private InventoryUpdateProcessingModeConfiguration processingModeConfiguration;

    /**
     * Sent as the firmware version on every monitoring cycle.
     */
    @Value("${gateway.version}")
    private String gatewayVersion;

    @Value("${gateway.repositories.maximumCapacity:250000}")
    private int maxCapacity; // Maximum number of items waiting to flush in each repository

    @Value("${gateway.repositories.reenableThresholdSize:10}")
    private int reenableThreshold; // COMMS reestablished when all repositories drop to or below this number

    /**
     * Null until onBootstrapReady runs. monitorGatewayInstance returns early while it is null, and
     * every measurement and the overload alarm use it as their source.
     */
    private GId gatewayMOId;
    /**
     * Holds the created overload alarm from a successful create until the next re-enable, and is
     * null otherwise. Its being null is what allows a new alarm to be raised.
     */
    private AlarmRepresentation alarmRepresentation = null;

    /**
     * Stores the gateway id that later unlocks monitoring and records a c8y_ua_GatewayStarted
     * event naming the gateway's identifier and name.
     */
    @EventListener
    public void onBootstrapReady(BootstrapReadyEvent bootstrapReadyEvent) {
        ManagedObjectRepresentation gatewayMO = bootstrapReadyEvent.getGatewayDevice();
        gatewayMOId = gatewayMO.getId();

        eventRepository.createEvent(
                gatewayMOId,
                "c8y_ua_GatewayStarted",
                String.format("Gateway [%s, %s] started",
                        configuration.getGatewayIdentifier(),
                        configuration.getGatewayName()
                )
        );

    }

    /**
     * Runs at the configured fixed rate after a 20 second delay and sends one round of monitoring
     * data.
     */
    @Scheduled(fixedRateString = "${gateway.monitoring.interval}", initialDelay = 20000)
    public void monitorGatewayInstance() {
        if(!platformProvider.isCredentialsAvailable()) {
            log.info("No platform credentials are available. Skipping sending monitoring information.");
            return;
        }

        if(Objects.isNull(gatewayMOId)) {
            log.debug("Gateway is not ready, skip sending monitoring data.");
            return;
        }

        // The steps run in this order. An exception in any step ends the rest of this cycle, is
        // logged as a warning (with the stack trace only at debug level), and the next run starts
        // again from the firmware update.
        try {
            setApplicationVersion();
            addRepositoriesQueueSizeMeasurements();
            addThreadPoolMeasurements();
            addReaderMeasurements();
            addJvmMeasurements();
            addResponseTimes();
            addConnectedServers();
        } catch (Exception exception) {
            log.warn("Unable to send monitoring data, reason: {}", exception.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Details: ", exception);
            }
        }
    }

    // Gateway Monitoring is a possible Use Case for Enabling or Disabling the whole OPC UA Server Communication
    @Scheduled(fixedRateString = "${gateway.monitoring.checkQueueSizes}", initialDelay = 20000)
    void checkQueueCapacities() {
        // These sizes are read only for logging. The helper called below reads them again, so the
        // values it acts on can differ slightly from the logged ones.
        int alarmQueueSize = alarmRepository.getItemsWaitingToFlush();
        int eventQueueSize = eventRepository.getItemsWaitingToFlush();
        int measurementQueueSize = measurementRepository.getItemsWaitingToFlush();
        long httpPostQueueSize = httpPostQueue.getQueueSize();

        log.info("Items left to flush: Measurements {}, Events {}, Alarms {}, MaxCapacity: {}", measurementQueueSize, eventQueueSize, alarmQueueSize, maxCapacity);
        log.info("Items left to flush: HttpPostQueue {}, MaxCapacity: {}", httpPostQueueSize, httpPostQueue.getQueueBufferMaxSize());

        // The branch follows the current state. While communication is enabled only the overflow
        // check runs, and while it is disabled only the recovery check runs. With the defaults,
        // communication is disabled once a repository exceeds 250000 items and stays disabled
        // until every queue is at or below 10. Between those values nothing changes.
        if (!gatewayManager.isOpcuaConnectionDisabled()) {
            disableOPCUAIfQueuesTooLarge();
        }
        else {
            reactivateOPCUACommunication();
        }
    }

    /**
     * Re-enables communication only when all four queues are at or below reenableThreshold at
     * once. A single queue above it, for example alarms at 11 with the default of 10, keeps
     * communication disabled until a later check.
     */
    private void reactivateOPCUACommunication() {
        boolean measurementRepoHealthy = false;
        boolean eventRepoHealthy = false;
        boolean alarmRepoHealthy = false;
        boolean httpPostQueueHealthy = false;

        int alarmQueueSize = alarmRepository.getItemsWaitingToFlush();
        int eventQueueSize = eventRepository.getItemsWaitingToFlush();
        int measurementQueueSize = measurementRepository.getItemsWaitingToFlush();
        // Unlike the disable path, which compares the HTTP queue with its own buffer maximum, the
        // HTTP queue is measured here against the same reenableThreshold as the repositories.
        long httpPostQueueSize = httpPostQueue.getQueueSize();

        if (measurementQueueSize <= reenableThreshold) {
            log.debug("Measurement Repository below reactivation threshold");
            measurementRepoHealthy = true;
        }
        if (eventQueueSize <= reenableThreshold) {
            log.debug("Event Repository below reactivation threshold");
            eventRepoHealthy = true;
        }
        if (alarmQueueSize <= reenableThreshold) {
            log.debug("Alarm Repository below reactivation threshold");
            alarmRepoHealthy = true;
        }
        if (httpPostQueueSize <= reenableThreshold) {
            log.debug("Http Post Queue below reactivation threshold");
            httpPostQueueHealthy = true;
        }

        boolean allReposHealthyAgain = measurementRepoHealthy && eventRepoHealthy && alarmRepoHealthy && httpPostQueueHealthy;
        if (allReposHealthyAgain) {
            log.info("All Repositories are below the reactivation threshold. Re-enabling OPC UA Server communication");
            // An alarm is cleared only if one was created when communication was disabled. If
            // creating it failed, this is skipped and only communication is re-enabled.
            if (alarmRepresentation != null) {
                // A new representation carrying just the stored id and the CLEARED status is sent,
                // rather than the stored alarm.
                AlarmRepresentation alarm = new AlarmRepresentation();
                alarm.setId(alarmRepresentation.getId());
                alarm.setStatus(SelvavelAlarmStatuses.CLEARED.name());

                try {
                    alarmRepresentation = alarmApi.update(alarm);
                    log.debug("All repos are healthy. Alarm cleared: {}", alarmRepresentation);
                } catch (SDKException e) {
                    GId alarmId = Objects.isNull(alarm) ? null : alarmRepresentation.getId();
                    log.error("Failed to clear alarm: {}, inventory update status: {}, exception message: {}", alarmId, e.getHttpStatus(), e.getMessage());
                }
                finally {
                    // The reference is dropped whether or not clearing succeeded. A failed clear
                    // is therefore not retried, and the next overload creates a new alarm.
                    alarmRepresentation = null;
                }
            }
            // Runs even if clearing the alarm failed.
            gatewayManager.enableOPCUACommunication();
            log.info("Reestablishing subscriptions");
        }
    }

    private void disableOPCUAIfQueuesTooLarge() {
        int alarmQueueSize = alarmRepository.getItemsWaitingToFlush();
        int eventQueueSize = eventRepository.getItemsWaitingToFlush();
        int measurementQueueSize = measurementRepository.getItemsWaitingToFlush();
        // When several queues overflow, this ends up naming the last one checked, in the order
        // measurement, event, alarm, HTTP. For example, with measurements at 300000 and alarms at
        // 260000 against a limit of 250000, the alarm text says Alarm Repository.
        String overflowedQueue = null;
        boolean mustDisableOPCUACommunication = false;

        if (measurementQueueSize > maxCapacity) {
            log.warn("Measurement Repository has reached maximum capacity!");
            overflowedQueue = MEASUREMENT_REPOSITORY;
            mustDisableOPCUACommunication = true;
        }
        if (eventQueueSize > maxCapacity) {
            log.warn("Event Repository has reached maximum capacity!");
            overflowedQueue = EVENT_REPOSITORY;
            mustDisableOPCUACommunication = true;
        }
        if (alarmQueueSize > maxCapacity) {
            log.warn("Alarm Repository has reached maximum capacity!");
            overflowedQueue = ALARM_REPOSITORY;
            mustDisableOPCUACommunication = true;
        }
        // The HTTP queue is compared with its own buffer maximum, not with maxCapacity.
        long httpPostQueueSize = httpPostQueue.getQueueSize();
        if (httpPostQueueSize > httpPostQueue.getQueueBufferMaxSize()) {
            log.warn("Http Post Queue has reached maximum capacity!");
            overflowedQueue = HTTP_QUEUE;
            mustDisableOPCUACommunication = true;
        }

        if (mustDisableOPCUACommunication) {
            log.warn("Disabling all OPC UA Communication to prevent running out of memory. We will now miss data from the OPC UA server");
            // Only one overload alarm is raised per disabled period. If create fails,
            // alarmRepresentation stays null; while communication is disabled the checks only try
            // to re-enable, so the alarm is not tried again before the next overload.
            if (alarmRepresentation == null) {
                // Builds a CRITICAL alarm on the gateway object whose text names the overflowed
                // queue. It is then sent through alarmApi, so a failure surfaces as an
                // SDKException here.
                AlarmRepresentation alarm = alarmRepository.buildAlarm(gatewayMOId,
                GATEWAY_OVERLOAD_ALARM_TYPE,
                SelvavelSeverities.CRITICAL.name(), 
                overflowedQueue + " overflowed. Disabling OPC UA Server communication",
                null);
                try {
                    alarmRepresentation = alarmApi.create(alarm);
                    log.debug("{} overflowed. Alarm created: {}", overflowedQueue, alarmRepresentation);
                } catch (SDKException e) {
                    GId alarmId = Objects.isNull(alarm) ? null : alarm.getId();
                    log.error("Failed to create alarm: {}, inventory create status: {}, exception message: {}", alarmId, e.getHttpStatus(), e.getMessage());
                }
            }
            // Called whether or not the alarm was created. Once communication is disabled,
            // checkQueueCapacities switches to the recovery branch, so this method does not run
            // again until communication is re-enabled.
            gatewayManager.disableOPCUACommunication();
        }

    }

    /**
     * Sends a managed object carrying only the gateway id and a Firmware fragment with a fixed
     * name, the configured version and an empty third argument. The update runs on every
     * monitoring cycle, not only once.
     */
    private void setApplicationVersion() {
        ManagedObjectRepresentation gatewayMo = new ManagedObjectRepresentation();
        gatewayMo.setId(gatewayMOId);
        Firmware firmware = new Firmware("Selvavel OPC-UA Gateway", gatewayVersion, "");
        gatewayMo.set(firmware);
        inventoryRepository.update(gatewayMo, processingModeConfiguration.getGatewayUpdateProcessingMode());
    }

    /**
     * Every monitoring measurement starts here with the gateway as source, the current time and
     * the given type. Callers reuse the type as the name of the fragment that holds the series
     * map.
     */
    @NotNull
    private MeasurementRepresentation createMeasurementRepresentation(String type) {
        MeasurementRepresentation measurement = new MeasurementRepresentation();
        ManagedObjectRepresentation source = new ManagedObjectRepresentation();
        source.setId(gatewayMOId);
        measurement.setSource(source);
        measurement.setDateTime(DateTime.now());
        measurement.setType(type);
        return measurement;
    }

    /**
     * Values inside the long range are stored unchanged. Anything outside it goes through a
     * double, losing precision; for example, 12345678901234567890123 becomes about
     * 1.2345678901234568E22. Null values are not handled.
     */
    @NotNull
    private com.selvavel.model.measurement.MeasurementValue createMeasurementValue(String unit, BigDecimal value) {
        MeasurementValue mv = new MeasurementValue();
        mv.setUnit(unit);
        if(value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 && value.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0) {
            mv.setValue(value);
        } else {
            mv.setValue(BigDecimal.valueOf(value.doubleValue()));
        }
        return mv;
    }

    /**
     * Reports getQueueSize of each repository, which is a different call from the
     * getItemsWaitingToFlush used by the capacity checks.
     */
    private void addRepositoriesQueueSizeMeasurements() {
        MeasurementRepresentation measurement = createMeasurementRepresentation("c8y_gatewayRepositoryQueues");

        Map<String, Object> series = new HashMap<>();
        series.put("measurement_queue", createMeasurementValue("measurements", new BigDecimal(measurementRepository.getQueueSize())));
        series.put("event_queue", createMeasurementValue("events", new BigDecimal(eventRepository.getQueueSize())));
        series.put("alarm_queue", createMeasurementValue("alarms", new BigDecimal(alarmRepository.getQueueSize())));

        // Nests the series under a fragment named after the type, giving
        // c8y_gatewayRepositoryQueues with the keys measurement_queue, event_queue and
        // alarm_queue.
        measurement.setProperty(measurement.getType(), series);

        measurementRepository.create(measurement);
    }

    /**
     * Posts, for each repository, the active and queued flush threads, plus the active threads of
     * the mappings executor and the Spring task scheduler. All of them use the unit threads.
     */
    private void addThreadPoolMeasurements() {
        MeasurementRepresentation measurement = createMeasurementRepresentation("c8y_gatewayActiveThreads");

        Map<String, Object> series = new HashMap<>();
        series.put("event_flush", createMeasurementValue("threads", new BigDecimal(eventRepository.getActiveThreads())));
        series.put("alarm_flush", createMeasurementValue("threads", new BigDecimal(alarmRepository.getActiveThreads())));
        series.put("measurement_flush", createMeasurementValue("threads", new BigDecimal(measurementRepository.getActiveThreads())));
        series.put("event_flush_queued", createMeasurementValue("threads", new BigDecimal(eventRepository.getQueuedThreads())));
        series.put("alarm_flush_queued", createMeasurementValue("threads", new BigDecimal(alarmRepository.getQueuedThreads())));
        series.put("measurement_flush_queued", createMeasurementValue("threads", new BigDecimal(measurementRepository.getQueuedThreads())));
        series.put("executor", createMeasurementValue("threads", new BigDecimal(mappingsExecutor.getActiveThreads())));
        series.put("scheduler", createMeasurementValue("threads", new BigDecimal(taskScheduler.getActiveCount())));

        measurement.setProperty(measurement.getType(), series);

        measurementRepository.create(measurement);
    }

    /**
     * Posts the number of scheduled cyclic reads, the active reader threads and the average read
     * interval in milliseconds, as reported by cyclicReadExecutor.
     */
    private void addReaderMeasurements() {
        MeasurementRepresentation measurement = createMeasurementRepresentation("c8y_gatewayCyclicReads");

        Map<String, Object> series = new HashMap<>();
        series.put("scheduled_reads", createMeasurementValue("scheduled", new BigDecimal(cyclicReadExecutor.getScheduledReadsCount())));
        series.put("active_reads", createMeasurementValue("threads", new BigDecimal(cyclicReadExecutor.getActiveThreads())));
        series.put("avg_interval", createMeasurementValue("ms", new BigDecimal(cyclicReadExecutor.getAvgInterval())));

        measurement.setProperty(measurement.getType(), series);

        measurementRepository.create(measurement);
    }

    /**
     * Byte counts are converted to megabytes by integer division, which truncates. For example,
     * 536870912 bytes gives 512 and 1500000 bytes gives 1.
     */
    private void addJvmMeasurements() {
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory() / 1024 / 1024;
        long allocatedMemory = runtime.totalMemory() / 1024 / 1024;
        long freeMemory = runtime.freeMemory() / 1024 / 1024;

        MeasurementRepresentation measurement = createMeasurementRepresentation("c8y_gatewayMemory");
        Map<String, Object> series = new HashMap<>();
        series.put("max", createMeasurementValue("MB", new BigDecimal(maxMemory)));
        series.put("allocated", createMeasurementValue("MB", new BigDecimal(allocatedMemory)));
        series.put("free", createMeasurementValue("MB", new BigDecimal(freeMemory)));
        measurement.setProperty(measurement.getType(), series);

        measurementRepository.create(measurement);
    }

    private void addResponseTimes() {
        // Returns without sending anything while the gateway details or their server list are not
        // yet available.
        if (gatewayManager.getGatewayDetails() == null || gatewayManager.getGatewayDetails().getServerIdentifiers() == null) {
            return;
        }
        log.debug("Checking server response times");
        MeasurementRepresentation measurement = createMeasurementRepresentation("c8y_serverResponseTime");
        Map<String, Object> series = new HashMap<>();

        for (ServerIdentifier si : gatewayManager.getGatewayDetails().getServerIdentifiers()) {
            log.debug("Checking server: " + si);
            // A null result means no time is available for that server, and the server is left out
            // of both measurements.
            BigDecimal responseTime = connectionMonitoring.takeServerResponseTime(si.getInventoryIdentifier().getValue());
            if (Objects.nonNull(responseTime)) {
                // Each reported time is sent twice: once on the server's own object, and once in
                // the gateway's measurement keyed by server name. In that map, servers with equal
                // names overwrite each other.
                addResponseTimeToServer(si, responseTime);
                series.put(si.getName(), createMeasurementValue("ms", responseTime));
            }
        }

        // An empty series is not posted, so a cycle in which no server reported sends no gateway
        // response-time measurement.
        if (!series.isEmpty()) {
            measurement.setProperty(measurement.getType(), series);
            measurementRepository.create(measurement);
        }
    }

    /**
     * Replaces the gateway source set by createMeasurementValue with the server's inventory id.
     * The measurement is passed to addToQueue instead of create, unlike the other monitoring
     * measurements.
     */
    private void addResponseTimeToServer(ServerIdentifier serverIdentifier, BigDecimal responseTime) {
        MeasurementRepresentation measurement = createMeasurementRepresentation("c8y_serverResponseTime");
        ManagedObjectRepresentation source = new ManagedObjectRepresentation();
        source.setId(serverIdentifier.getInventoryIdentifier());
        measurement.setSource(source);
        Map<String, Object> series = new HashMap<>();
        series.put("response_time", createMeasurementValue("ms", responseTime));
        measurement.setProperty(measurement.getType(), series);
        measurementRepository.addToQueue(measurement);
    }

    /**
     * Counts entries of the connection status map: true as connected and false as disconnected.
     * For example, {a=true, b=false, c=true} gives 2 and 1.
     */
    private void addConnectedServers() {
        MeasurementRepresentation measurement = createMeasurementRepresentation("c8y_connectedServers");
        int connected = 0;
        int disconnected = 0;
        Map<String, Boolean> connectionStatusMap = mbean.getConnectionStatusMap();

        for (String server : connectionStatusMap.keySet()) {
            if (connectionStatusMap.get(server)) {
                connected++;
            } else {
                disconnected++;
            }
        }

        Map<String, Object> series = new HashMap<>();
        series.put("connected servers", createMeasurementValue("num", new BigDecimal(connected)));
        series.put("disconnected servers", createMeasurementValue("num", new BigDecimal(disconnected)));
        measurement.setProperty(measurement.getType(), series);
        measurementRepository.create(measurement);
    }

    /**
     * Replaces the injected limit. The new value applies from the next capacity check.
     */
    public void setMaxCapacity(int maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    /**
     * Replaces the injected recovery threshold. The new value applies from the next check made
     * while communication is disabled.
     */
    public void setReenableThreshold(int reenableThreshold) {
        this.reenableThreshold = reenableThreshold;
    }


}
