/*
 * Reacts to an apply-all-mappings operation by asking the mappings repository to schedule a
 * mappings update and then the subscription scheduler to refresh. The base handler is given the
 * operation class along with the gateway, connection and device-control dependencies, and calls
 * back into handleInternal. Success becomes a Command with result "OK"; a checked or connection
 * failure becomes a failure with a reason built from the exception message.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.command.ApplyAllMappingsOperation;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.mappings.ServerMappingsRepository;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAServerOperationHandler;
import com.selvavel.opcua.client.gateway.subscription.SubscriptionUpdateScheduler;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handles the operation that re-applies all mappings and then refreshes subscriptions for the
 * gateway.
 */
@Component
public class ApplyAllMappingsOperationHandler extends UAServerOperationHandler<ApplyAllMappingsOperation> {

	private static final Logger log = LoggerFactory.getLogger(ApplyAllMappingsOperationHandler.class);
	private final ServerMappingsRepository serverMappingsRepository;
	private final SubscriptionUpdateScheduler subscriptionUpdateScheduler;

	@Autowired
	public ApplyAllMappingsOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager,
			DeviceControlApi deviceControlApi, ServerMappingsRepository serverMappingsRepository,
			SubscriptionUpdateScheduler subscriptionUpdateScheduler) {
		super(gatewayManager, connectionManager, ApplyAllMappingsOperation.class, deviceControlApi);
		this.serverMappingsRepository = serverMappingsRepository;
		this.subscriptionUpdateScheduler = subscriptionUpdateScheduler;
	}

	@Override
	protected HandleInternalResult handleInternal(ApplyAllMappingsOperation operation) throws OperationExecutionException {
		// If scheduling the mappings update throws, the subscription update is never called, and
		// the handler goes straight to the failure branch.
		try {
			// Mappings update is scheduled before subscriptions are updated. "OK" is reported once
			// both calls return.
			serverMappingsRepository.scheduleUpdateServerMappings();
			subscriptionUpdateScheduler.update();

			// The Command exists only to carry the "OK" result into the returned
			// HandleInternalResult.
			Command cmd = new Command();
			cmd.setResult("OK");
			return new HandleInternalResult(cmd, true, null);
		}  catch (ServerNotConnectedException | OpcuaClientException| ExecutionException | InterruptedException e) {
			// The exception is logged in full, but only its message goes into the reason. For
			// example, a message "timeout" gives "Could not complete mappings application:
			// timeout". Unchecked exceptions other than the two listed are not caught here and
			// propagate.
			log.warn("Could not finish mappings application. Original exception was {}", e.getMessage(), e);
			return failWithReason("Could not complete mappings application: " + e.getMessage());
		}
	}
}
