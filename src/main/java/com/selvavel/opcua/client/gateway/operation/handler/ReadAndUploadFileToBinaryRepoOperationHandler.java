/*
 * Supplies the upload step for ReadFileOperation in BaseReadAndUploadFileOperationHandler: the
 * file at the given local path goes to the binaries repository, described by a managed object
 * named after the file node id, and the local copy is then deleted.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.ua.command.ReadFileOperation;

import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.handler.base.BaseReadAndUploadFileOperationHandler;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationNodeValidator;
import com.selvavel.opcua.client.gateway.platform.repository.BinariesRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReadAndUploadFileToBinaryRepoOperationHandler extends BaseReadAndUploadFileOperationHandler<ReadFileOperation> {

	private static final Logger log = LoggerFactory.getLogger(ReadAndUploadFileToBinaryRepoOperationHandler.class);

	/**
	 * Type set on the managed object that describes each uploaded file.
	 */
	private static final String OPCUA_FILE_TYPE = "ua-file-type";
	private final BinariesRepository binariesRepository;

	@Autowired
	public ReadAndUploadFileToBinaryRepoOperationHandler(GatewayManager gatewayManager,
	    ConnectionManager connectionManager, DeviceControlApi deviceControlApi, BinariesRepository binariesRepository,
	    InventoryApi inventoryApi, UAOperationNodeValidator nodeValidator) {
		super(gatewayManager, connectionManager, ReadFileOperation.class, deviceControlApi, inventoryApi, nodeValidator);
		this.binariesRepository = binariesRepository;
	}

	@Override
	protected void uploadFile(ReadFileOperation operation, Path localFilePath) throws IOException {
		log.info("Uploading file: {}", operation.getFileNodeId());
		ManagedObjectRepresentation wrapper = new ManagedObjectRepresentation();
		wrapper.setType(OPCUA_FILE_TYPE);
		// The node id is the only name given, so uploads from the same node carry the same name.
		wrapper.setName(operation.getFileNodeId());
		binariesRepository.uploadFile(wrapper, Files.newInputStream(localFilePath));
		// Runs only after uploadFile returns; an IOException from opening the stream or uploading
		// leaves the local file in place.
		Files.deleteIfExists(localFilePath);
	}
}
