/*
 * Supplies the upload step for ReadFileAndUploadOperation: the local file is POSTed as multipart
 * form data to the operation's external URI. The overriding uploadFile validates the optional
 * formData property and maps a response status of 300 or more to an IOException. The private
 * uploadFile sends the request through a Jersey client built by getClient with the operation's
 * timeouts and always deletes the local file afterwards.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.ua.command.ReadFileAndUploadOperation;

import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.operation.exception.OperationExecutionException;
import com.selvavel.opcua.client.gateway.operation.handler.base.BaseReadAndUploadFileOperationHandler;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAOperationNodeValidator;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryApi;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReadAndUploadFileToExternalOperationHandler
    extends BaseReadAndUploadFileOperationHandler<ReadFileAndUploadOperation> {

	private static final Logger log = LoggerFactory.getLogger(ReadAndUploadFileToExternalOperationHandler.class);

	@Autowired
	public ReadAndUploadFileToExternalOperationHandler(GatewayManager gatewayManager,
	    ConnectionManager connectionManager, DeviceControlApi deviceControlApi, InventoryApi inventoryApi,
	    UAOperationNodeValidator nodeValidator) {
		super(gatewayManager, connectionManager, ReadFileAndUploadOperation.class, deviceControlApi, inventoryApi,
		    nodeValidator);
	}

	@Override
	protected void uploadFile(ReadFileAndUploadOperation operation, Path localFilePath)
	    throws IOException, OperationExecutionException {
		int uploadResponseStatus = 400;
		// formData is optional; when it is absent or not a Map, no extra form fields are sent.
		Object formData = operation.getProperty("formData");
		Map<String, String> formDataMap = Map.of();
		if (formData != null && formData instanceof Map<?, ?>) {
			var tempMap = (Map<?, ?>) formData;
			// Every key and value must be a String, so {"a": 1} is rejected while an empty map
			// passes.
			boolean isValid = tempMap.entrySet().stream()
			    .allMatch(entry -> entry.getKey() instanceof String && entry.getValue() instanceof String);
			if (!isValid) {
				log.error("formData values must be from type String");
				throw new OperationExecutionException("formData values must be from type String");
			}
			// The cast is sound because the check above proved every key and value is a String.
			formDataMap = (Map<String, String>) tempMap;
		}

		uploadResponseStatus = uploadFile(operation.getFileNodeId(), localFilePath, operation.getExternalUri(),
		    operation.getAuthorizationHeader(), operation.getConnectTimeout(), operation.getReadTimeout(), formDataMap);
		// Any status of 300 or more, redirects included, counts as failure, and the local file has
		// already been deleted by then.
		if (uploadResponseStatus >= 300) {
			throw new IOException("File upload to " + operation.getExternalUri() + " failed with status: " + uploadResponseStatus);
		}

	}

	/**
	 * Returns the HTTP status of the POST; an exception from building or sending the request
	 * propagates after the finally block has run.
	 */
	private int uploadFile(String node, Path localFilePath, String externalUri, String authorizationHeader,
	    Integer connectTimeout, Integer readTimeout, Map<String, String> formData) throws IOException {
		log.info("Uploading file: {} to URL: {}", node, externalUri);
		Client client = getClient(connectTimeout, readTimeout);
		FormDataMultiPart multiPart = new FormDataMultiPart();
		try {
		// The file goes in a part named "file", with the form fields added as plain fields before
		// it.
		FileDataBodyPart filePart = new FileDataBodyPart("file", localFilePath.toFile());
		formData.forEach((key, value) -> multiPart.field(key, value));
		multiPart.bodyPart(filePart);
		WebTarget target = client.target(externalUri);
		// The Authorization header value is sent exactly as given, and the content type comes from
		// the multipart entity.
		Response response = target.request().header("Authorization", authorizationHeader).post(Entity.entity(multiPart, multiPart.getMediaType()));
		if (response.getStatus() < 300) {
			log.info("File uploaded successfully!");
		} else {
			log.warn("File upload failed with status: {}", response.getStatus());
		}

		response.close();
		return response.getStatus();
		} finally {
			multiPart.close();
			client.close();
			// The local file is deleted whether or not the status was a success, and also if the
			// POST itself threw.
			Files.deleteIfExists(localFilePath);
		}
	}

	/**
	 * Jersey timeouts are in milliseconds, so a null timeout falls back to 10 seconds;
	 * MultiPartFeature is registered so the client can write FormDataMultiPart bodies.
	 */
	public Client getClient(Integer connectTimeout, Integer readTimeout) {
		ClientConfig clientConfig = new ClientConfig();
		clientConfig.property(ClientProperties.CONNECT_TIMEOUT, connectTimeout != null ? connectTimeout : 10000);
		clientConfig.property(ClientProperties.READ_TIMEOUT, readTimeout != null ? readTimeout : 10000);
		clientConfig.register(MultiPartFeature.class);
		return ClientBuilder.newClient(clientConfig);
	}

}
