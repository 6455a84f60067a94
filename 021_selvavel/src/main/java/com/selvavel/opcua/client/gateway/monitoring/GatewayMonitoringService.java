/*
 * Reports gateway health to the platform and protects memory by pausing OPC UA communication when
 * outgoing repository queues grow too large. A BootstrapReadyEvent stores the gateway managed
 * object id and records a start event. From then on, a scheduled task refreshes the firmware
 * fragment and creates measurements using that id as source. The task does nothing until the id is
 * set, or while platform credentials are missing. A second scheduled task compares the unflushed
 * item counts of the alarm, event and measurement repositories with maxCapacity to disable
 * communication, and once disabled, with reenableThreshold to enable it again.
 */
package com.selvavel.opcua.client.gateway.monitoring;

import c8y.Firmware;

import com.selvavel.model.idtype.GId;
import com.selvavel.model.measurement.MeasurementValue;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.ServerIdentifier;
import com.selvavel.opcua.client.gateway.bootstrap.model.BootstrapReadyEvent;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.configuration.InventoryUpdateProcessingModeConfiguration;
import com.selvavel.opcua.client.gateway.cyclicreader.CyclicReadExecutor;
import com.selvavel.opcua.client.gateway.jmx.ServerMonitoringMBean;
import com.selvavel.opcua.client.gateway.mappingsexecution.MappingsExecutor;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformProvider;
import com.selvavel.opcua.client.gateway.platform.repository.AlarmRepository;
import com.selvavel.opcua.client.gateway.platform.repository.EventRepository;
import com.selvavel.opcua.client.gateway.platform.repository.MeasurementRepository;
import com.selvavel.opcua.client.gateway.subscription.repository.SubscriptionRepository;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.rest.representation.measurement.MeasurementRepresentation;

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

    private static final Logger log = LoggerFactory.getLogger(GatewayMonitoringService.class);

    @Autowired
    private GatewayGeneralConfiguration configuration;
    @Autowired
    private EventRepository eventRepository;
    @Autowired
    private AlarmRepository alarmRepository;
    @Autowired
    private MeasurementRepository measurementRepository;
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
    @Autowired
    private InventoryUpdateProcessingModeConfiguration processingModeConfiguration;

    @Value("${gateway.version}")
    private String gatewayVersion;

    /**
     * Upper bound of unflushed items per repository, defaulting to 250000; exceeding it in any one
     * of the three repositories is enough to disable OPC UA communication.
     */
    @Value("${gateway.repositories.maximumCapacity:250000}")
    private int maxCapacity;
    
    /**
     * Every one of the three repositories must be at or below this value, default 10, before
     * communication is re-enabled. With the defaults, a queue that triggered the disable at 250001
     * items must drain to 10 before reactivation, so the state does not flip back and forth near
     * one limit.
     */
    @Value("${gateway.repositories.reenableThresholdSize:10}")
    private int reenableThreshold;

    /**
     * Null until onBootstrapReady runs; monitorGatewayInstance treats null as "not ready", and
     * every measurement built here uses this id as its source.
     */
    private GId gatewayMOId;

    /**
     * Stores the gateway id before creating the start event, so the event and all later scheduled
     * monitoring runs refer to the same managed object.
     */
    @EventListener
    public void onBootstrapReady(BootstrapReadyEvent bootstrapReadyEvent) {
        ManagedObjectRepresentation gatewayMO = bootstrapReadyEvent.getGatewayDevice();
        gatewayMOId = gatewayMO.getId();
        eventRepository.createEvent(
                gatewayMOId,
                "c8y_ua_GatewayStarted",
                String.format("Gateway [%s, %s] started", configuration.getGatewayIdentifier(), configuration.getGatewayName())
        );
    }

    /**
     * Runs at a fixed rate taken from the gateway.monitoring.interval property, first 20 seconds
     * after startup.
     */
    @Scheduled(fixedRateString = "${gateway.monitoring.interval}", initialDelay = 20000)
    public void monitorGatewayInstance() {
        if (!platformProvider.isCredentialsAvailable()) {
            log.info("No platform credentials are available. Skipping sending monitoring information.");
            return;
        }
        if (Objects.isNull(gatewayMOId)) {
            log.debug("Gateway is not ready, skip sending monitoring data.");
            return;
        }
        // The steps run in this order inside one try block; an exception in any step skips the
        // remaining steps for this cycle, is logged, and the next scheduled run starts again from
        // the first step.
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

    /**
     * Runs at the rate in gateway.monitoring.checkQueueSizes, first after 20 seconds. It logs the
     * current counts, then branches on the current state: while communication is enabled only the
     * disable check runs, and while disabled only the reactivation check runs, so one run never
     * does both. The helpers read the sizes again, so their values can differ from the logged
     * ones.
     */
    @Scheduled(fixedRateString = "${gateway.monitoring.checkQueueSizes}", initialDelay = 20000)
    void checkQueueCapacities() { 
    	int alarmQueueSize = alarmRepository.getItemsWaitingToFlush();
    	int eventQueueSize = eventRepository.getItemsWaitingToFlush();
        int measurementQueueSize = measurementRepository.getItemsWaitingToFlush();
       
        log.info("Items left to flush: Measurements {}, Events {}, Alarms {}, MaxCapacity: {}",
        		measurementQueueSize, eventQueueSize, alarmQueueSize, maxCapacity);
        if(!gatewayManager.isOpcuaConnectionDisabled()) {
        	disableOPCUAIfQueuesTooLarge();
        } else {
        	reactivateOPCUACommunication();
        }
    }

	private void reactivateOPCUACommunication() {
		// Each flag stays false unless its repository is at or below reenableThreshold.
		boolean measurementRepoHealthy = false, eventRepoHealthy = false, alarmRepoHealthy = false;

		int alarmQueueSize = alarmRepository.getItemsWaitingToFlush();
    	int eventQueueSize = eventRepository.getItemsWaitingToFlush();
        int measurementQueueSize = measurementRepository.getItemsWaitingToFlush();
        
        if(measurementQueueSize <= reenableThreshold) {
        	log.debug("Measurement Repository below reactivation threshold");
        	measurementRepoHealthy = true;
        }
        
        if(eventQueueSize <= reenableThreshold) {
        	log.debug("Event Repository below reactivation threshold");
        	eventRepoHealthy = true;
        }
        
        if(alarmQueueSize <= reenableThreshold) {
        	log.debug("Alarm Repository below reactivation threshold");
        	alarmRepoHealthy = true;
        }

        // Example with threshold 10: sizes of 3 measurements, 10 events and 11 alarms leave the
        // alarm flag false, so communication stays disabled until a later run.
        boolean allReposHealthyAgain = measurementRepoHealthy && eventRepoHealthy && alarmRepoHealthy;
        
        if(allReposHealthyAgain) {
        	log.info("All Repositories are below the reactivation threshold. Re-enabling OPC UA Server communication");
        	gatewayManager.enableOPCUACommunication();
        	// TODO reestablish subscriptions
        	log.info("Reestablishing subscriptions");
        }
	}

	/** 
     * Disabling all OPC UA communication if the queues have reached a point where there could potentially be 
     * no more space available in memory to reliably store everything we receive until flushed. 
     * This method prevents the complete exhaustion of the memory and a subsequent crash of the JVM.
     */
	private void disableOPCUAIfQueuesTooLarge() {
		int alarmQueueSize = alarmRepository.getItemsWaitingToFlush();
    	int eventQueueSize = eventRepository.getItemsWaitingToFlush();
        int measurementQueueSize = measurementRepository.getItemsWaitingToFlush();
		
       	boolean mustDisableOPCUACommunication = false;

    	// The comparison is strict: with maxCapacity 250000, a queue of 250000 items passes and
    	// 250001 triggers. All three checks run, so each over-capacity repository logs its own
    	// warning before the single disable call.
    	if(measurementQueueSize > maxCapacity) {
        	log.warn("Measurement Repository has reached maximum capacity!");
        	mustDisableOPCUACommunication = true;
        }
        if(eventQueueSize > maxCapacity) {
        	log.warn("Event Repository has reached maximum capacity!");
        	mustDisableOPCUACommunication = true;
        }
        if(alarmQueueSize > maxCapacity) {
        	log.warn("Alarm Repository has reached maximum capacity!");
        	mustDisableOPCUACommunication = true;
        }
        if(mustDisableOPCUACommunication) {
        	log.warn("Disabling all OPC UA Communication to prevent running out of memory. We will now miss data from the OPC UA server");
        	gatewayManager.disableOPCUACommunication();
        }
	}

    /**
     * Builds a managed object holding only the gateway id and a Firmware fragment (product name,
     * gatewayVersion, empty third value) and sends it as an update with the configured gateway
     * processing mode. It is repeated on every monitoring cycle.
     */
    private void setApplicationVersion() {
        ManagedObjectRepresentation gatewayMo = new ManagedObjectRepresentation();
        gatewayMo.setId(gatewayMOId);
        Firmware firmware = new Firmware("Selvavel OPC-UA Gateway", gatewayVersion, "");
        gatewayMo.set(firmware);
        inventoryRepository
                .update(gatewayMo, processingModeConfiguration.getGatewayUpdateProcessingMode());
    }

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

    @NotNull
    private MeasurementValue createMeasurementValue(String unit, BigDecimal value) {
        MeasurementValue mv = new MeasurementValue();
        mv.setUnit(unit);
        if (value.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 &&
                value.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) >= 0) {
            mv.setValue(value);
        } else {
            mv.setValue(BigDecimal.valueOf(value.doubleValue()));
        }
        return mv;
    }

    /**
     * Reads getQueueSize rather than getItemsWaitingToFlush, which the capacity checks use, and
     * sends the result immediately through create.
     */
    private void addRepositoriesQueueSizeMeasurements() {
        MeasurementRepresentation measurement = createMeasurementRepresentation("c8y_gatewayRepositoryQueues");
        Map<String, Object> series = new HashMap<>();
        series.put("measurement_queue", createMeasurementValue("measurements", new BigDecimal(measurementRepository.getQueueSize())));
        series.put("event_queue", createMeasurementValue("events", new BigDecimal(eventRepository.getQueueSize())));
        series.put("alarm_queue", createMeasurementValue("alarms", new BigDecimal(alarmRepository.getQueueSize())));
        measurement.setProperty(measurement.getType(), series);
        measurementRepository.create(measurement);
    }

    /**
     * Reports active and queued flush threads for each of the three repositories, plus active
     * threads of the mappings executor and the task scheduler. All eight values use the unit
     * "threads".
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
     * Integer division truncates to whole megabytes, so 536870911 bytes is reported as 511 MB.
     * "free" is the free part of the currently allocated heap, not of the maximum.
     */
    private void addJvmMeasurements() {
        Runtime runtime = Runtime.getRuntime();

        long maxMemory = runtime.maxMemory() / (1024 * 1024);
        long allocatedMemory = runtime.totalMemory() / (1024 * 1024);
        long freeMemory = runtime.freeMemory() / (1024 * 1024);

        MeasurementRepresentation measurement = createMeasurementRepresentation("c8y_gatewayMemory");
        Map<String, Object> series = new HashMap<>();
        series.put("max", createMeasurementValue("MB", new BigDecimal(maxMemory)));
        series.put("allocated", createMeasurementValue("MB", new BigDecimal(allocatedMemory)));
        series.put("free", createMeasurementValue("MB", new BigDecimal(freeMemory)));
        measurement.setProperty(measurement.getType(), series);
        measurementRepository.create(measurement);
    }

    private void addResponseTimes() {
        // Both the gateway details and their server list must be present; otherwise no
        // response-time measurement is sent this cycle.
        if (gatewayManager.getGatewayDetails() != null && gatewayManager.getGatewayDetails().getServerIdentifiers() != null) {
            log.debug("Checking server response times");
            MeasurementRepresentation measurement = createMeasurementRepresentation("c8y_serverResponseTime");
            Map<String, Object> series = new HashMap<>();
            // Each server with a non-null response time gets its own measurement through
            // addResponseTimeToServer and an entry in the gateway-level series keyed by server
            // name. Servers sharing a name overwrite each other's entry in the gateway series.
            for (ServerIdentifier si : gatewayManager.getGatewayDetails().getServerIdentifiers()) {
                log.debug("Checking server: " + si);
                BigDecimal responseTime = connectionMonitoring.takeServerResponseTime(si.getInventoryIdentifier().getValue());
                if (Objects.nonNull(responseTime)) {
                    addResponseTimeToServer(si, responseTime);
                    series.put(si.getName(), createMeasurementValue("ms", responseTime));
                }
            }
            // The gateway-level measurement is created only when at least one server returned a
            // response time.
            if (!series.isEmpty()) {
                measurement.setProperty(measurement.getType(), series);
                measurementRepository.create(measurement);
            }
        }
    }

    /**
     * Starts from the gateway-sourced template, then replaces the source with the server's
     * inventory id, so the value is attached to the server device. It is handed to addToQueue
     * rather than create, unlike the gateway-level measurements.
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
     * Counts entries of the MBean's connection status map: each true value counts as connected and
     * each false value as disconnected. An empty map reports zero for both.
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
	 * Overrides the property-injected value; the next checkQueueCapacities run uses the new limit.
	 */
	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}

	/**
	 * Overrides the property-injected value; the next reactivation check compares against it.
	 */
	public void setReenableThreshold(int reenableThreshold) {
		this.reenableThreshold = reenableThreshold;
	}
}
