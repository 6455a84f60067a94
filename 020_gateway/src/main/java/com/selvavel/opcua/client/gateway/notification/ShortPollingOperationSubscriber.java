/*
 * Provides a polling alternative to the push subscription, active only when short polling is
 * enabled in the gateway configuration; when it is disabled every method does nothing. A
 * concurrent set holds the device ids to poll. Server connect adds the server's inventory id and
 * its inventory child devices, server disconnect removes them, and device creation adds the new
 * id. afterPropertiesSet schedules poll with a fixed delay. Each poll requests the device's
 * PENDING operations over REST, deserializes them, backdates their creation time and submits them
 * to OperationExecutor, which then re-reads each operation from the platform before running it.
 */
package com.selvavel.opcua.client.gateway.notification;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.configuration.GatewayGeneralConfiguration;
import com.selvavel.opcua.client.gateway.connection.model.DeviceCreatedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerConnectedEvent;
import com.selvavel.opcua.client.gateway.connection.model.ServerDisconnectedEvent;
import com.selvavel.opcua.client.gateway.operation.OperationExecutor;
import com.selvavel.opcua.client.gateway.platform.configuration.PlatformProvider;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.rest.representation.inventory.ManagedObjectReferenceRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.rest.representation.operation.OperationCollectionRepresentation;
import com.selvavel.rest.representation.operation.OperationRepresentation;
import com.selvavel.sdk.client.RestConnector;
import com.selvavel.sdk.client.inventory.InventoryApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Slf4j
@Service
public class ShortPollingOperationSubscriber {

    @Autowired
    private GatewayGeneralConfiguration configuration;

    @Autowired
    private PlatformProvider platformProvider;

    @Autowired
    private OperationExecutor operationExecutor;

    @Autowired
    private InventoryApi inventoryApi;

    @Autowired
    private TaskScheduler scheduler;

    /**
     * The set is backed by a ConcurrentHashMap, so the scheduled poll can iterate it while events
     * add or remove ids. Adding an id twice keeps a single entry.
     */
    private Collection<GId> subscribedDevices = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public void subscribeForOperations(ServerConnectedEvent serverConnectedEvent) {
        if (configuration.isShortPollingEnabled()) {
            log.info("Subscribing for operations of device {} [short polling]",
                     serverConnectedEvent.getServerIdentifier().getInventoryIdentifier().getValue());
            subscribedDevices.add(serverConnectedEvent.getServerIdentifier().getInventoryIdentifier());
            // The server id is added before this lookup. If the inventory returns null, only the
            // server itself is polled.
            ManagedObjectRepresentation serverRepresentation = inventoryApi.get(serverConnectedEvent.getServerIdentifier().getInventoryIdentifier());
            if (serverRepresentation != null) {
                List<ManagedObjectReferenceRepresentation> childDevices = serverRepresentation.getChildDevices().getReferences();
                for (ManagedObjectReferenceRepresentation childDevice : childDevices) {
                    log.info("Subscribing for operations of child device {} [short polling]",
                             childDevice.getManagedObject().getId());
                    subscribedDevices.add(childDevice.getManagedObject().getId());
                }
            }
        }
    }

    public void unsubscribeForOperations(ServerDisconnectedEvent serverDisconnectedEvent) {
        if (configuration.isShortPollingEnabled()) {
            log.info("Unsubscribing for operations of device {} [short polling]",
                     serverDisconnectedEvent.getServerIdentifier().getInventoryIdentifier().getValue());
            // Only the children listed in the inventory at disconnect time are removed here.
            subscribedDevices.remove(serverDisconnectedEvent.getServerIdentifier().getInventoryIdentifier());
            ManagedObjectRepresentation serverRepresentation = inventoryApi.get(serverDisconnectedEvent.getServerIdentifier().getInventoryIdentifier());
            if (serverRepresentation != null) {
                List<ManagedObjectReferenceRepresentation> childDevices = serverRepresentation.getChildDevices().getReferences();
                for (ManagedObjectReferenceRepresentation childDevice : childDevices) {
                    log.info("Unsubscribing for operations of child device {} [short polling]",
                             childDevice.getManagedObject().getId());
                    subscribedDevices.remove(childDevice.getManagedObject().getId());
                }
            }
        }
    }

    public void subscribeForOperations(DeviceCreatedEvent deviceCreatedEvent) {
        if (configuration.isShortPollingEnabled()) {
            log.info("Subscribing for operations of device {} [short polling]", deviceCreatedEvent.getDeviceId());
            // The event carries a raw id value, which GId.asGId wraps before it is stored.
            subscribedDevices.add(GId.asGId(deviceCreatedEvent.getDeviceId()));
        }
    }

    /**
     * Polling starts only once this method is called. Each call schedules another repeating job.
     */
    public void afterPropertiesSet() {
        if (configuration.isShortPollingEnabled()) {
            log.info("Short polling is enabled, scheduling short polling for operations with fixed delay {} ms",
                     configuration.getShortPollingFixedDelayMils());
            // The fixed delay runs from the end of one poll to the start of the next, so polls do
            // not overlap. The delay is in milliseconds.
            scheduler.scheduleWithFixedDelay(this::poll, configuration.getShortPollingFixedDelayMils());
        }
    }

    private void poll() {
        // An IOException for one device is logged, and the loop continues with the remaining
        // devices.
        subscribedDevices.forEach(deviceId -> {
            try {
                fetchPendingOperationsOnDevice(deviceId);
            } catch (IOException e) {
                log.error("Couldn't read operations for device " + deviceId.getValue(), e);
            }
        });
    }

    private void fetchPendingOperationsOnDevice(GId deviceId) throws IOException {
        log.debug("Short polling pending operations for device: " + deviceId.getValue());
        // One page of up to 1000 PENDING operations is requested per device. Any further
        // operations are not read in this poll.
        String url = "/devicecontrol/operations?status=PENDING&deviceId=" + deviceId.getValue() + "&pageSize=1000";

        // The platform's rest() result is cast to RestConnector to issue a raw GET against this
        // relative URL.
        RestConnector restConnector = (RestConnector) platformProvider.get().rest();
        Response clientResponse     = restConnector.get(url, MediaType.APPLICATION_JSON_TYPE);
        String   jsonResponse;
        try {
            // The whole body is read into a string. The finally block closes the response even if
            // reading fails.
            jsonResponse            = IOUtils.toString(clientResponse.readEntity(InputStream.class));
        } finally {
            clientResponse.close();
        }
        log.debug("Pending operations JSON: \n" + jsonResponse);
        parseOperations(jsonResponse);
    }

    private void parseOperations(String json) {
        OpcuaSerializer       serializer = OpcuaSerializer.getInstance();
        List<OperationRepresentation> operations = serializer.fromJson(json,
                                                                       OperationCollectionRepresentation.class).getOperations();
        // A null or empty operation list ends the poll for this device.
        if (CollectionUtils.isEmpty(operations)) {
            return;
        }
        log.debug("Found " + operations.size() + " operations");
        for (OperationRepresentation operation : operations) {
            // The executor drops operations whose id is already queued. This matters because the
            // same PENDING operation comes back on every poll until its status changes.
            operationExecutor.submit(outdate(operation));
        }
    }

    // Backdates the creation time so the executor treats the operation as outdated and re-reads it from the platform
    private OperationRepresentation outdate(OperationRepresentation operation) {
        // Ten minutes is well beyond the executor's one-minute threshold. For example, at 12:00
        // the creation time becomes 11:50, and 11:51 is before now, so the executor fetches a
        // fresh copy. The passed object itself is modified.
        operation.setCreationDateTime(DateTime.now().minusMinutes(10));
        return operation;
    }

}
