/*
 * Runs a device-type matching test on request: it looks up the stored device type named by the
 * operation, asks the matching service whether that type fits the server's address space under the
 * given root node, and returns the diagnostic as JSON in the command result. A missing device
 * type, a client error or a connection error yields a failure result with a reason instead of
 * throwing. Other exceptions pass out of handleInternal.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.command.TestDeviceTypeMatching;
import c8y.ua.data.DeviceTypeMatchingDiagnostic;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.AddressSpaceScanner;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypeMatchingService;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypeRepository;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAServerOperationHandler;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TestDeviceTypeMatchingOperationHandler extends UAServerOperationHandler<TestDeviceTypeMatching>{
	private static final Logger log = LoggerFactory.getLogger(TestDeviceTypeMatchingOperationHandler.class);

	private final DeviceTypeMatchingService deviceTypeMatchingService;
	private final DeviceTypeRepository deviceTypeRepository;
	
	@Autowired
	public TestDeviceTypeMatchingOperationHandler(GatewayManager gatewayManager, ConnectionManager connectionManager, DeviceControlApi deviceControlApi, DeviceTypeMatchingService deviceTypeMatchingService, DeviceTypeRepository deviceTypeRepository, AddressSpaceScanner addressSpaceScanner) {
		super(gatewayManager, connectionManager, TestDeviceTypeMatching.class, deviceControlApi);
		this.deviceTypeMatchingService = deviceTypeMatchingService;
		this.deviceTypeRepository = deviceTypeRepository;
	}
	
	@Override
	protected HandleInternalResult handleInternal(TestDeviceTypeMatching operation) {
		// The operation's device id is used as the server id that is passed to the matching
		// service.
		String serverId = operation.getDeviceId().getValue();
		
		DeviceType deviceType = deviceTypeRepository.getDeviceType(operation.getDeviceTypeId());		
		// An unknown device type id stops here, before any server access, and the id is echoed in
		// the failure reason.
		if(Objects.isNull(deviceType)) {
			return failWithReason("Device type is not found with ID: "+operation.getDeviceTypeId());
		}
		
		try {
			DeviceTypeMatchingDiagnostic deviceTypeMatchingDiagnostic = deviceTypeMatchingService.testMatching(serverId, deviceType, operation.getRootNodeId());
			// The handler reports success whether or not the type matches; the outcome is carried
			// only in the diagnostic's flag, which here only changes the wording of the log line.
			log.info("Device type: {} {} node: {}", deviceType.getId(), deviceTypeMatchingDiagnostic.isMatches()?"matches":"does not match", operation.getRootNodeId());
			
			HandleInternalResult result = new HandleInternalResult();
			result.setSuccessful(true);
			Command commandResult = new Command();
			// The whole diagnostic is serialized with the shared serializer instance and stored as
			// the command's result text.
			commandResult.setResult(OpcuaSerializer.getInstance().toJson(deviceTypeMatchingDiagnostic));
			result.setCommand(commandResult);
			return result;
			
		} catch (OpcuaClientException | ServerNotConnectedException e) {
			// Both caught exception types map to the same fixed message, and the exception is
			// logged at info level with its stack trace rather than placed in the result.
			String message = "Unable to test for device type matching due to OpcuaClientException";
			log.info(message, e);
			return failWithReason(message);
		}
		
		
	}

}
