/*
 * Polls the platform's REST API for pending operations of a tracked set of device ids, used when
 * short polling is enabled in the gateway configuration. Events maintain the set: a server connect
 * adds the server and its child devices read from inventory, a disconnect removes them after
 * reading the children again, and a created device is added. afterPropertiesSet schedules poll
 * once at startup; each run fetches every tracked device's pending operations as JSON, parses
 * them, backdates their creation time and submits them to the operation executor. Event threads
 * and the scheduler thread share the device set.
 */
package com.selvavel.opcua.client.gateway.notification;

import static com.selvavel.model.idtype.GId.asGId;
import static com.selvavel.sdk.client.inventory.InventoryParam.withChildren;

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
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.inventory.InventoryApi;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Slf4j
public class ShortPollingOperationSubscriber implements InitializingBean {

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
     * A concurrent set lets events add and remove ids while poll iterates it on the scheduler
     * thread without a ConcurrentModificationException; adding an id twice keeps a single entry.
     */
    private Collection<GId> subscribedDevices = Collections.newSetFromMap(new ConcurrentHashMap<>());

    @EventListener
    public void subscribeForOperations(ServerConnectedEvent serverConnectedEvent) {
        if (configuration.isShortPollingEnabled()) {
            log.info("Subscribing for operations of device {} [short polling]",
                    serverConnectedEvent.getServerIdentifier().getInventoryIdentifier().getValue());
            // The server id is added before the inventory lookup, so if that lookup throws the
            // server is still polled, but its children are not.
            subscribedDevices.add(serverConnectedEvent.getServerIdentifier().getInventoryIdentifier());
            ManagedObjectRepresentation serverRepresentation = inventoryApi.get(serverConnectedEvent.getServerIdentifier().getInventoryIdentifier(), withChildren());
            // Any null along this chain means no children are added and only the server itself is
            // polled.
            if (serverRepresentation != null && serverRepresentation.getChildDevices() != null && serverRepresentation.getChildDevices().getReferences() != null) {
                List<ManagedObjectReferenceRepresentation> childDevices = serverRepresentation.getChildDevices().getReferences();
                for (ManagedObjectReferenceRepresentation childDevice : childDevices) {
                    log.info("Subscribing for operations of child device {} [short polling]",
                            childDevice.getManagedObject().getId());
                    subscribedDevices.add(childDevice.getManagedObject().getId());
                }
            }
        }
    }

    @EventListener
    public void unsubscribeForOperations(ServerDisconnectedEvent serverDisconnectedEvent) {
        if (configuration.isShortPollingEnabled()) {
            log.info("Unsubscribing for operations of device {} [short polling]",
                    serverDisconnectedEvent.getServerIdentifier().getInventoryIdentifier().getValue());
            subscribedDevices.remove(serverDisconnectedEvent.getServerIdentifier().getInventoryIdentifier());
            // Children are read again from inventory at disconnect time. A child that is no longer
            // referenced by the server stays in the polled set.
            // A server deleted from the inventory answers 404; it has no children left to drop.
            ManagedObjectRepresentation serverRepresentation = null;
            try {
                serverRepresentation = inventoryApi.get(serverDisconnectedEvent.getServerIdentifier().getInventoryIdentifier(), withChildren());
            } catch (SDKException e) {
                // Any other status is rethrown after the server id has already been removed, so
                // its children stay in the polled set.
                if (e.getHttpStatus() != 404) {
                    throw e;
                }
            }
            if (serverRepresentation != null && serverRepresentation.getChildDevices() != null && serverRepresentation.getChildDevices().getReferences() != null) {
                List<ManagedObjectReferenceRepresentation> childDevices = serverRepresentation.getChildDevices().getReferences();
                for (ManagedObjectReferenceRepresentation childDevice : childDevices) {
                    log.info("Unsubscribing for operations of child device {} [short polling]",
                            childDevice.getManagedObject().getId());
                    subscribedDevices.remove(childDevice.getManagedObject().getId());
                }
            }
        }
    }

    @EventListener
    public void subscribeForOperations(DeviceCreatedEvent deviceCreatedEvent) {
        if (configuration.isShortPollingEnabled()) {
            log.info("Subscribing for operations of device {} [short polling]", deviceCreatedEvent.getDeviceId());
            // The event carries the id in raw form; asGId converts it to the GId type the set
            // holds.
            subscribedDevices.add(asGId(deviceCreatedEvent.getDeviceId()));
        }
    }

    @Override
    public void afterPropertiesSet() {
        if (configuration.isShortPollingEnabled()) {
            log.info("Short polling is enabled, scheduling short polling for operations with fixed delay {} ms", configuration.getShortPollingFixedDelayMils());
            // The flag is read once here, so polling is either scheduled for the bean's lifetime
            // or never; fixed delay starts each run the given number of milliseconds after the
            // previous one ends, so slow runs never overlap.
            scheduler.scheduleWithFixedDelay(this::poll, configuration.getShortPollingFixedDelayMils());
        }
    }

    private void poll() {
        for (GId deviceId : subscribedDevices) {
            // Only IOException is caught per device, so one failed read does not stop the others;
            // any other exception ends this run for the remaining devices.
            try {
                fetchPendingOperationsOnDevice(deviceId);
            } catch (IOException e) {
                log.error("Couldn't read operations for device " + deviceId.getValue(), e);
            }
        }
    }

    private void fetchPendingOperationsOnDevice(final GId deviceId) throws IOException {
        log.debug("Short polling pending operations for device: " + deviceId.getValue());
        // Only the first page is read, at most 1000 pending operations per device per poll; for id
        // 123 the URL is /devicecontrol/operations?status=PENDING&deviceId=123&pageSize=1000.
        final String url = "/devicecontrol/operations?status=PENDING&deviceId=" + deviceId.getValue() + "&pageSize=1000";
        // Cast to RestConnector to reach its raw get, which returns the HTTP Response rather than
        // a parsed object.
        RestConnector restConnector = (RestConnector) platformProvider.get().rest();
        String jsonResponse;
        // Try-with-resources closes both the entity stream and the response, including when
        // reading fails; IOUtils.toString without a charset decodes with the platform default.
        try (Response clientResponse = restConnector.get(url, MediaType.APPLICATION_JSON_TYPE);
             InputStream entityStream = clientResponse.readEntity(InputStream.class)) {
            jsonResponse = IOUtils.toString(entityStream);
        }
        log.debug("Pending operations JSON: \n" + jsonResponse);
        parseOperations(jsonResponse);
    }

    private void parseOperations(String json) {
        final OpcuaSerializer serializer = OpcuaSerializer.getInstance();
        List<OperationRepresentation> operations = serializer.fromJson(json, OperationCollectionRepresentation.class).getOperations();
        // A null or empty operation list ends here without submitting anything.
        if (CollectionUtils.isEmpty(operations)) {
            return;
        }
        log.debug("Found " + operations.size() + " operations");
        for (OperationRepresentation operation : operations) {
            // Nothing here remembers earlier submissions, so an operation still PENDING at the
            // next poll is submitted again.
            operationExecutor.submit(outdate(operation));
        }
    }

    private OperationRepresentation outdate(final OperationRepresentation operation) {
        // The object is changed in place and the server's creation time is replaced; a poll at
        // 12:00 gives every fetched operation a creation time of 11:50.
        operation.setCreationDateTime(DateTime.now().minusMinutes(10));
        return operation;
    }
}
