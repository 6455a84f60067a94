/*
 * Turns OPC UA server connection events into address-space scan operations on the device-control
 * platform. On a connect event it may create one initial full scan, then registers a cron-driven
 * task that creates further full scans. On a disconnect event, or through reschedule, that
 * server's task is cancelled. Tasks sit in scheduledOperations, keyed by the server's managed
 * object id, so cancelling and rescheduling act on the same entry. Each operation is first created
 * through DeviceControlApi and then handed to OperationExecutor.
 */
package com.selvavel.opcua.client.gateway.operation;

import c8y.ua.ClientConfig;
import c8y.ua.command.ScanAddressSpace;

import com.selvavel.model.idtype.GId;
import com.selvavel.model.operation.OperationStatus;
import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.connection.model.ServerConnectedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerDisconnectedEvent;
import com.selvavel.rest.representation.operation.OperationRepresentation;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.devicecontrol.OperationFilter;
import com.galbevo.ua.stack.core.Identifiers;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronSequenceGenerator;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

@Component
public class OperationScheduler {

    private static final Logger log = LoggerFactory.getLogger(OperationScheduler.class);

    private final GatewayGeneralConfiguration gatewayConfiguration;
    private final DeviceControlApi deviceControlApi;
    private final OperationExecutor operationExecutor;
    private final TaskScheduler taskScheduler;

    /**
     * Holds at most one cron task per server managed object id; put replaces the entry for a key
     * and cancelInternal removes it.
     */
    private Map<GId, ScheduledFuture<?>> scheduledOperations = new ConcurrentHashMap<>();

    @EventListener
    public void scheduleSelfOperations(ServerConnectedEvent serverConnectedEvent) {
        GId serverMOId = serverConnectedEvent.getServerIdentifier().getInventoryIdentifier();
        ClientConfig clientConfig = serverConnectedEvent.getClientConfig();
        // The per-server Boolean wins when set, and only a null falls back to the gateway-wide
        // flag: server false with gateway true means no initial scan.
        if (clientConfig.getAutoScanAddressSpace() != null) {
            if (clientConfig.getAutoScanAddressSpace())
                createInitialOperationsIfNeeded(serverMOId);
        } else {
            if (gatewayConfiguration.isAutoScanAddressSpace())
                createInitialOperationsIfNeeded(serverMOId);
        }

        // Periodic scheduling runs whether or not an initial scan was created.
        schedulePeriodicallyOperations(serverMOId, clientConfig);
    }

    @EventListener
    public void cancelScheduledOperations(ServerDisconnectedEvent serverDisconnectedEvent) {
        GId serverMOId = serverDisconnectedEvent.getServerIdentifier().getInventoryIdentifier();
        cancelInternal(serverMOId);
    }

    /**
     * Cancelling first stops the old task from running alongside the new one after a cron change;
     * with an empty cron the server ends up with no periodic task.
     */
    public void reschedule(GId serverMOId, ClientConfig clientConfig) {
        cancelInternal(serverMOId);
        schedulePeriodicallyOperations(serverMOId, clientConfig);
    }

    private void cancelInternal(GId serverMOId) {
        if (scheduledOperations.containsKey(serverMOId)) {
            log.info("Cancelling scheduled operation for server: {}", serverMOId.getValue());
            // cancel(true) also interrupts the task if it is running at that moment.
            scheduledOperations.remove(serverMOId).cancel(true);
        }
    }

    /**
     * Skips creation when a scan operation for the server already succeeded or is still pending,
     * so reconnects do not pile up duplicate scans. The pending query runs only when no successful
     * one is found. The filter matches by fragment type alone, so a partial scan from any start
     * node also counts.
     */
    private void createInitialOperationsIfNeeded(GId serverMOId) {
        boolean scanAddressSpaceExists = isScanAddressSpaceOperationExisted(serverMOId, OperationStatus.SUCCESSFUL);
        if (!scanAddressSpaceExists) {
            scanAddressSpaceExists = isScanAddressSpaceOperationExisted(serverMOId, OperationStatus.PENDING);
        }

        if (!scanAddressSpaceExists) {
            createScanAddressSpaceOperation(serverMOId);
        }
    }

    private boolean isScanAddressSpaceOperationExisted(GId source, OperationStatus status) {
        OperationFilter successfulOperationFilter = new OperationFilter()
                .byDevice(source.getValue())
                .byFragmentType(ScanAddressSpace.class)
                .byStatus(status);

        // Only whether the returned page is empty matters, not how many operations match.
        List<OperationRepresentation> operations = deviceControlApi.getOperationsByFilter(successfulOperationFilter)
                .get(1)
                .getOperations();

        return !operations.isEmpty();
    }

    private void schedulePeriodicallyOperations(GId serverMOId, ClientConfig clientConfig) {
        // A null or empty cron expression means no periodic rescans for this server.
        if (!StringUtils.isEmpty(clientConfig.getRescanCron())) {
            Date nextFire;
            try {
                // Parsing here also validates the expression: an invalid one throws, is logged,
                // and nothing is scheduled. The computed time is used only in the log line.
                nextFire = new CronSequenceGenerator(clientConfig.getRescanCron()).next(new Date());
            } catch (Exception e) {
                log.error("Provided cron expression is not valid: {}", clientConfig.getRescanCron());
                return;
            }
            CronTrigger cronTrigger = new CronTrigger(clientConfig.getRescanCron());
            log.info("Scheduling addressSpace scan of server: {} with cron expression: {}, next fire: {}", serverMOId,
                    clientConfig.getRescanCron(), nextFire);
            ScheduledFuture<?> scheduled = taskScheduler.schedule(createOperationIfNeeded(serverMOId, clientConfig), cronTrigger);
            scheduledOperations.put(serverMOId, scheduled);
        }
    }

    private Runnable createOperationIfNeeded(GId serverMOId, ClientConfig clientConfig) {
        return () -> {
            Date nextFire = new CronSequenceGenerator(clientConfig.getRescanCron()).next(new Date());
            // If a pending full scan already exists, this fire is skipped rather than stacking
            // another one on top.
            if (!isPendingOperationExisted(serverMOId)) {
                createScanAddressSpaceOperation(serverMOId);
                log.info("Scheduled periodically scan address space of server: {}, next fire: {}", serverMOId, nextFire);
            } else {
                log.info(
                        "There is still a pending full address space scanning operation, skip this fire. Next attempt at: {}",
                        nextFire);
            }
        };
    }

    private boolean isPendingOperationExisted(GId serverMOId) {
        OperationFilter operationFilter = new OperationFilter()
                .byStatus(OperationStatus.PENDING)
                .byDevice(serverMOId.getValue())
                .byFragmentType(ScanAddressSpace.class);

        // Walks all pages because pending partial scans may come first and must not hide a pending
        // full one.
        Iterable<OperationRepresentation> operations = deviceControlApi.getOperationsByFilter(operationFilter)
                .get()
                .allPages();

        return StreamSupport.stream(operations.spliterator(), false)
                .anyMatch(operation -> {
                    ScanAddressSpace scanAddressSpace = operation.get(ScanAddressSpace.class);
                    // Counts only full scans, meaning operations whose ScanAddressSpace fragment
                    // has an empty node id or one equal to RootFolder. A pending scan from a
                    // sub-folder node does not block the periodic full scan.
                    return !Objects.isNull(scanAddressSpace) &&
                            (StringUtils.isEmpty(scanAddressSpace.getNodeId())
                                    || NodeIds.parseNodeId(scanAddressSpace.getNodeId()).equals(Identifiers.RootFolder));
                });
    }

    private void createScanAddressSpaceOperation(GId serverMOId) {
        OperationRepresentation scanAddressSpace = new OperationRepresentation();
        scanAddressSpace.setDeviceId(serverMOId);
        scanAddressSpace.set("[AUTO] Address space import from Root node", "description");
        // The fragment gets no node id, and ScanAddressSpaceHandler turns that into RootFolder, so
        // this requests a full scan.
        scanAddressSpace.set(new ScanAddressSpace());
        OperationRepresentation createdOperation = deviceControlApi.create(scanAddressSpace);
        // The executor gets the representation returned by create rather than the local draft.
        operationExecutor.submit(createdOperation);
    }

    @Autowired
    public OperationScheduler(
            GatewayGeneralConfiguration gatewayConfiguration,
            DeviceControlApi deviceControlApi, OperationExecutor operationExecutor,
            TaskScheduler taskScheduler) {
        this.gatewayConfiguration = gatewayConfiguration;
        this.deviceControlApi = deviceControlApi;
        this.operationExecutor = operationExecutor;
        this.taskScheduler = taskScheduler;
    }
}
