/*
 * Uploads a local file to an external HTTP endpoint named in the operation, as a multipart form
 * POST. The overriding uploadFile checks the optional "formData" property, passes it and the
 * operation's URI, Authorization header and timeouts to the private uploadFile, and turns any
 * status of 300 or above into an IOException. The private uploadFile builds a Jersey client for
 * that one request, adds the form fields and then the file under the part name "file", sends it,
 * and returns the raw HTTP status.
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

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.media.multipart.file.FileDataBodyPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReadAndUploadFileToExternalOperationHandler extends BaseReadAndUploadFileOperationHandler<ReadFileAndUploadOperation> {

	private static final Logger log = LoggerFactory.getLogger(ReadAndUploadFileToExternalOperationHandler.class);
	
	@Autowired
	public ReadAndUploadFileToExternalOperationHandler(
			GatewayManager gatewayManager,
			ConnectionManager connectionManager,
			DeviceControlApi deviceControlApi,
			InventoryApi inventoryApi,
			UAOperationNodeValidator nodeValidator) {
		super(gatewayManager, connectionManager, ReadFileAndUploadOperation.class, deviceControlApi, inventoryApi, nodeValidator);
	}

	/**
	 * Treats any status below 300 as success. A formData property that is absent or is not a Map
	 * is ignored rather than rejected.
	 */
	@Override
	protected void uploadFile(ReadFileAndUploadOperation operation, Path localFilePath)
			throws IOException, OperationExecutionException {
	    Object formData = operation.getProperty("formData");
	    int uploadResponseStatus = 400;
	    // The empty immutable map is the default, so no extra form fields are sent unless a valid
	    // map is supplied.
	    Map<String, String> formDataMap = Map.of();

	    if (null != formData && formData instanceof Map) {
	        Map<?, ?> tempMap = (Map<?, ?>) formData;
	        // Every key and value must be a String. For example, {"folder":"a","count":3} fails
	        // because 3 is an Integer, and the operation errors out before any HTTP request is
	        // made.
	        boolean isValid = tempMap.entrySet().stream()
	            .allMatch(entry -> entry.getKey() instanceof String && entry.getValue() instanceof String);

	        if (!isValid) {
	            log.error("formData values must be from type String");
	            throw new OperationExecutionException("formData values must be from type String");
	        }

	        // This unchecked cast holds because the check above proved that every entry maps
	        // String to String.
	        formDataMap = (Map<String, String>) tempMap;
	    }

	    uploadResponseStatus = uploadFile (operation.getFileNodeId(), localFilePath, operation.getExternalUri(),
	        operation.getAuthorizationHeader(), operation.getConnectTimeout(),
	        operation.getReadTimeout(), formDataMap
	    );

	    // For example, 201 passes, while 404 or 500 raises an IOException that carries the URI and
	    // the status.
	    if (uploadResponseStatus >= 300) {
	        throw new IOException("File upload to " + operation.getExternalUri() + " failed with status: " + uploadResponseStatus);
	    }
	}

	/**
	 * Returns the HTTP status without judging it, so the caller decides what counts as failure.
	 */
	private int uploadFile(String node, Path localFilePath, String externalUri, String authorizationHeader, Integer connectTimeout,
            Integer readTimeout, Map<String, String> formData) throws IOException {

        log.info("Uploading file: {} to URL: {}", node, externalUri);

        // A new client is built for each upload with the requested timeouts, and it is closed in
        // the finally block.
        Client client = getClient(connectTimeout, readTimeout);

        FormDataMultiPart multiPart = new FormDataMultiPart();
        FileDataBodyPart filePart = new FileDataBodyPart("file", localFilePath.toFile());
        
        // Form fields are added before the file part, so they come before it in the multipart
        // body.
        formData.forEach((key, value) -> multiPart.field(key, value));

        multiPart.bodyPart(filePart);

        WebTarget target = client.target(externalUri);

        Response response = null;
        try {
            response = target.request()
                    .header("Authorization", authorizationHeader)
                    .post(Entity.entity(multiPart, multiPart.getMediaType()));

            if (response.getStatus() < 300) {
                log.info("File uploaded successfully!");
            } else {
                log.warn("File upload failed with status: {}", response.getStatus());
            }
        } finally {
            // The finally block releases the response, the client and the multipart even when post
            // throws. In that case the exception propagates and no status is returned.
            if (response != null) {
                response.close();
            }
            client.close();
            multiPart.close();
            // The local copy is deleted after every request, whether the upload succeeded or
            // not.
            Files.deleteIfExists(localFilePath);
        }

        // This line is reached only when post returned, so response is non-null here.
        return response.getStatus();
    }

    /**
     * A null timeout falls back to 10000 ms; for example, (5000, null) gives a 5000 ms connect
     * timeout and a 10000 ms read timeout. MultiPartFeature must be registered so Jersey can write
     * FormDataMultiPart entities.
     */
    public Client getClient (Integer connectTimeout, Integer readTimeout) {
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.property("jersey.config.client.connectTimeout", connectTimeout != null ? connectTimeout : 10000);
        clientConfig.property("jersey.config.client.readTimeout", readTimeout != null ? readTimeout : 10000);

        clientConfig.register(MultiPartFeature.class);
        Client client = ClientBuilder.newClient(clientConfig);
        return client;
    }
	
}
