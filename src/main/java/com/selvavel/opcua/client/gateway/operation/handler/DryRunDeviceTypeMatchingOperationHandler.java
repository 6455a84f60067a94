/*
 * Tests one device type against a server's nodes and reports which nodes it would be applied to.
 * It loads the type by id from the repository and runs the matching service for the server with
 * that single type. The matched nodes are returned both as result text and as a "matchedNodes"
 * command property. A missing id, a 404, a null lookup, a server that isn't connected or an OPC UA
 * client error each end in a failure result with a reason. Other SDK errors are rethrown.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.command.DryRunDeviceTypeMatching;
import c8y.ua.data.DeviceTypeMappedNode;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypeMatchingService;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypeRepository;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAServerOperationHandler;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DryRunDeviceTypeMatchingOperationHandler extends UAServerOperationHandler<DryRunDeviceTypeMatching> {

	private static final Logger log = LoggerFactory.getLogger(DryRunDeviceTypeMatchingOperationHandler.class);

	private DeviceTypeMatchingService deviceTypeMatchingService;

	private DeviceTypeRepository deviceTypeRepository;

	@Autowired
	public DryRunDeviceTypeMatchingOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager,
			DeviceControlApi deviceControlApi, DeviceTypeMatchingService deviceTypeMatchingService,
			DeviceTypeRepository deviceTypeRepository) {
		super(gatewayManager, connectionManager, DryRunDeviceTypeMatching.class, deviceControlApi);
		this.deviceTypeMatchingService = deviceTypeMatchingService;
		this.deviceTypeRepository = deviceTypeRepository;
	}

	@Override
	protected HandleInternalResult handleInternal(DryRunDeviceTypeMatching dryRun)
			throws OperationExecutionException {

		String serverId = dryRun.getDeviceId().getValue();
		String deviceTypeId = dryRun.getDeviceTypeId();

		// This catches only a null value inside the device id, not a missing device id object.
		if(Objects.isNull(serverId)) {
			log.error("Retrieved Operation with serverId being null. This should not happen. Operation Details: {}", dryRun);
			return failWithReason("ServerId is a mandatory parameter for this operation, but hasn't been provided. This actually should not happen. Error has been logged.");
		}

		if(Objects.isNull(deviceTypeId)) {
			return failWithReason("deviceTypeId is a mandatory parameter for this operation, but hasn't been provided");
		}

		DeviceType deviceTypeToTest = null;
		try {
			deviceTypeToTest = deviceTypeRepository.getDeviceType(deviceTypeId);
		} catch (SDKException e) {
			// A 404 becomes an ordinary failure result. Any other status is rethrown unchanged;
			// SDKException must be unchecked, since the method declares only
			// OperationExecutionException.
			if(e.getHttpStatus() == 404) {
				return failWithReason("Device protocol " + deviceTypeId + " not found.");
			} else {
				log.error("Couldn't get device protocol for unknown reason. Rethrowing exception");
				throw e;
			}
		}

		// This covers a repository that returns null without throwing.
		if(deviceTypeToTest == null) {
			return failWithReason("Device protocol " + deviceTypeId + " could not be retrieved.");
		} else {
			// The matching service takes a list, so the single type is wrapped in one.
			List<DeviceType> deviceTypes = Lists.newArrayList(deviceTypeToTest);

			try {
				Collection<DeviceTypeMappedNode> foundNodes = deviceTypeMatchingService.matches(serverId, deviceTypes, true);

				HandleInternalResult internalResult = new HandleInternalResult();
				internalResult.setSuccessful(true);
				Command command = new Command();
				String result = "";
				// Disabled types are still matched, and the text is only prefixed with a note. A
				// disabled type gives "Device protocol is currently disabled. Device protocol
				// would be applied to the following nodes: ...".
				if(!deviceTypeToTest.isEnabled()) {
					result += "Device protocol is currently disabled. ";
				}
				result += "Device protocol would be applied to the following nodes: " + toJSON(foundNodes);
				command.setResult(result);
				// The same nodes are attached as a structured property, alongside the text form in
				// the result.
				command.setProperty("matchedNodes", foundNodes);
				internalResult.setCommand(command);
				return internalResult;
			} catch (ServerNotConnectedException e) {
				log.debug("Testing to match a device protocol resulted in a ServerNotConnectedException. Details: ", e);
				// A server that isn't connected and a client error both produce a failure result;
				// the details are logged only at debug level.
				return failWithReason("Server not connected. Detailed message: " + e.getMessage());
			} catch (OpcuaClientException e) {
				log.debug("OPC UA Client Exception while testing a device protocol: ", e);
				return failWithReason("OPC UA Client exception. Detailed message:" + e.getMessage());
			}
		}
	}
}
