/*
 * Creates address-space scan operations for OPC UA servers and keeps a periodic cron schedule for
 * each connected server. On a connect event it may first create a one-off scan, but only if
 * automatic scanning is enabled and no successful or pending scan exists. It then registers a cron
 * task that creates a new scan on each fire, unless a full scan is still pending. The scheduled
 * futures are kept per server inventory id so that disconnect and reschedule can cancel them. Each
 * new operation is stored through the device control API and then passed to the operation
 * executor.
 */
package com.selvavel.opcua.client.gateway.operation;

import c8y.ua.ClientConfig;
import c8y.ua.command.ScanAddressSpace;

import com.selvavel.model.idtype.GId;
import com.selvavel.model.operation.OperationStatus;
import com.selvavel.opcua.client.NodeIds;
import com.selvavel.opcua.client.gateway.addressspace.service.AddressSpaceScanEvaluationService;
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

import org.apache.commons.collections.CollectionUtils;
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

	private final DeviceControlApi deviceControlApi;
	private final OperationExecutor operationExecutor;
	private final TaskScheduler taskScheduler;
	private final AddressSpaceScanEvaluationService addressSpaceScanEvaluationService;

	/**
	 * Holds one future per server id. put replaces an earlier entry without cancelling it, so
	 * reschedule removes and cancels the old entry first.
	 */
	private final Map<GId, ScheduledFuture<?>> scheduledOperations = new ConcurrentHashMap<>();

	@EventListener
	public void scheduleSelfOperations(ServerConnectedEvent serverConnectedEvent) {
		GId serverMOId = serverConnectedEvent.getServerIdentifier().getInventoryIdentifier();
		ClientConfig clientConfig = serverConnectedEvent.getClientConfig();
		// Only the initial scan depends on the auto-scan setting; the periodic schedule below is
		// set up whenever a cron expression is configured.
		if(addressSpaceScanEvaluationService.isAutoAddressSpaceScanEnabled(serverMOId.getValue())) {
			createInitialOperationsIfNeeded(serverMOId, clientConfig);
		}
		schedulePeriodicallyOperations(serverMOId, clientConfig);
	}

	@EventListener
	public void cancelScheduledOperations(ServerDisconnectedEvent serverDisconnectedEvent) {
		GId serverMOId = serverDisconnectedEvent.getServerIdentifier().getInventoryIdentifier();
		cancelInternal(serverMOId);
	}

	/**
	 * Cancelling first stops the old future from running on untracked. If the new config has an
	 * empty or invalid cron, the server is left with no periodic scan at all.
	 */
	public void reschedule(GId serverMOId, ClientConfig clientConfig){
		cancelInternal(serverMOId);
		schedulePeriodicallyOperations(serverMOId, clientConfig);
	}

	private void cancelInternal(GId serverMOId) {
		ScheduledFuture<?> scheduled = scheduledOperations.remove(serverMOId);
		if(scheduled != null) {
			log.info("Cancelling scheduled operation for server: {}", serverMOId.getValue());
			// Passing true lets a fire that is already running be interrupted.
			scheduled.cancel(true);
		}
	}

	private void createInitialOperationsIfNeeded(GId serverMOId, ClientConfig clientConfig) {
		// Successful scans are queried first, then pending ones. A server that has ever had a
		// successful scan therefore gets no initial scan when it reconnects.
		boolean scanAddressSpaceExists = isScanAddressSpaceOperationExisted(serverMOId, OperationStatus.SUCCESSFUL);
		if (!scanAddressSpaceExists) {
			scanAddressSpaceExists = isScanAddressSpaceOperationExisted(serverMOId, OperationStatus.PENDING);
		}

		if (!scanAddressSpaceExists) {
			createScanAddressSpaceOperation(serverMOId, clientConfig);
		}
	}

	private boolean isScanAddressSpaceOperationExisted(GId source, OperationStatus status) {
		OperationFilter successfulOperationFilter = new OperationFilter()
				.byDevice(source.getValue())
				.byFragmentType(ScanAddressSpace.class).byStatus(status);

		// Only the first page returned is looked at; one matching operation is enough to count as
		// existing.
		List<OperationRepresentation> operations = deviceControlApi.getOperationsByFilter(successfulOperationFilter).get(1).getOperations();

		return !operations.isEmpty();
	}

	private void schedulePeriodicallyOperations(GId serverMOId, ClientConfig clientConfig) {
		if (!StringUtils.isEmpty(clientConfig.getRescanCron())) {
			final Date nextFire;
			try {
				// Parsing here both checks the expression and gives the first fire time for the
				// log. An invalid expression logs an error and returns before anything is put into
				// the map.
				nextFire = new CronSequenceGenerator(clientConfig.getRescanCron()).next(new Date());
			} catch (Exception e) {
				log.error("Provided cron expression is not valid: {}", clientConfig.getRescanCron());
				return;
			}

			CronTrigger cronTrigger = new CronTrigger(clientConfig.getRescanCron());

			log.info("Scheduling addressSpace scan of server: {} with cron expression: {}, next fire: {}", serverMOId, clientConfig.getRescanCron(), nextFire);
			// The task keeps the clientConfig passed in now, so later config changes reach it only
			// through reschedule.
			ScheduledFuture<?> scheduled = taskScheduler.schedule(createOperationIfNeeded(serverMOId, clientConfig), cronTrigger);

			scheduledOperations.put(serverMOId, scheduled);
		}
	}

	private Runnable createOperationIfNeeded(GId serverMOId, ClientConfig clientConfig) {
		return () -> {
			// The next fire time is worked out again here only for the log messages.
			Date nextFire = new CronSequenceGenerator(clientConfig.getRescanCron()).next(new Date());
			// A fire is skipped while a full scan is still pending, so repeated fires don't stack
			// up duplicate full scans. Pending partial scans don't block a fire.
			if (!isPendingOperationExisted(serverMOId)) {
				createScanAddressSpaceOperation(serverMOId, clientConfig);
				log.info("Scheduled periodically scan address space of server: {}, next fire: {}", serverMOId, nextFire);
			} else {
				log.info("There is still a pending full address space scanning operation, skip this fire. Next attempt at: {}", nextFire);
			}
		};
	}

	private boolean isPendingOperationExisted(GId serverMOId) {
		OperationFilter operationFilter = new OperationFilter().byStatus(OperationStatus.PENDING)
				.byDevice(serverMOId.getValue())
				.byFragmentType(ScanAddressSpace.class);

		// Unlike the existence check above, this walks through all pages of results.
		Iterable<OperationRepresentation> operations = deviceControlApi.getOperationsByFilter(operationFilter).get().allPages();

		return StreamSupport.stream(operations.spliterator(), false)
				.anyMatch(operation -> {
					ScanAddressSpace scanAddressSpace = operation.get(ScanAddressSpace.class);
					// A pending operation counts as a full scan if its fragment has no node ids,
					// or if any node id parses to the root folder. For example, a fragment with an
					// empty list counts as full, while one that lists only a non-root node is
					// ignored.
					return !Objects.isNull(scanAddressSpace) && (CollectionUtils.isEmpty(scanAddressSpace.getNodeIds()) || scanAddressSpace.getNodeIds().stream().anyMatch(n -> NodeIds.parseNodeId(n).equals(Identifiers.RootFolder)));
				});
	}

	private void createScanAddressSpaceOperation(GId serverMOId, ClientConfig config) {
		OperationRepresentation scanAddressSpace = new OperationRepresentation();
		scanAddressSpace.setDeviceId(serverMOId);
		scanAddressSpace.set("[AUTO] Address space import from Root node", "description");
		ScanAddressSpace spaceScan = new ScanAddressSpace();
		// A partial scan is used only when the flag is exactly TRUE (null counts as off) and at
		// least one node id is configured. The description is then replaced; for ids ["a","b"] it
		// reads "... node[s] a,b". Otherwise the fragment carries no node ids, which the pending
		// check treats as a full scan.
		if (Boolean.TRUE.equals(config.getPartialAddressScan()) && !CollectionUtils.isEmpty(config.getPartialAddressScanNodeIds())) {
			String ids = String.join(",", config.getPartialAddressScanNodeIds());
			scanAddressSpace.set("[AUTO] Address space import from node[s] " + ids, "description");
			spaceScan.setNodeIds(config.getPartialAddressScanNodeIds());
		}

		scanAddressSpace.set(spaceScan);
		// The operation is created first, so the executor receives the stored representation
		// returned by the API.
		final OperationRepresentation createdOperation = deviceControlApi.create(scanAddressSpace);

		operationExecutor.submit(createdOperation);
	}

	@Autowired
	public OperationScheduler(DeviceControlApi deviceControlApi,
							  OperationExecutor operationExecutor,
							  TaskScheduler taskScheduler,
							  AddressSpaceScanEvaluationService addressSpaceScanEvaluationService
	) {
		this.deviceControlApi = deviceControlApi;
		this.operationExecutor = operationExecutor;
		this.taskScheduler = taskScheduler;
		this.addressSpaceScanEvaluationService = addressSpaceScanEvaluationService;
	}
}
