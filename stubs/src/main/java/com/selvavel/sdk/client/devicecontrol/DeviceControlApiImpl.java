// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.devicecontrol;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.operation.OperationRepresentation;
import com.selvavel.sdk.client.RestConnector;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.notification.Subscriber;

import jakarta.ws.rs.core.MediaType;

/**
 * {@link DeviceControlApi} over REST.
 */
public class DeviceControlApiImpl implements DeviceControlApi {

    static final String OPERATIONS = "/devicecontrol/operations";

    private final RestConnector rest;

    public DeviceControlApiImpl(RestConnector rest) {
        this.rest = rest;
    }

    private static String path(GId id) {
        return OPERATIONS + "/" + RestConnector.encode(id.getValue());
    }

    @Override
    public OperationRepresentation getOperation(GId id) throws SDKException {
        return rest.get(path(id), MediaType.APPLICATION_JSON_TYPE, OperationRepresentation.class);
    }

    @Override
    public OperationRepresentation create(OperationRepresentation operation) throws SDKException {
        return rest.post(OPERATIONS, MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE, operation,
                OperationRepresentation.class);
    }

    @Override
    public OperationRepresentation update(OperationRepresentation operation) throws SDKException {
        return rest.put(path(operation.getId()), MediaType.APPLICATION_JSON_TYPE, operation, OperationRepresentation.class);
    }

    @Override
    public OperationCollection getOperationsByFilter(OperationFilter filter) throws SDKException {
        return new OperationCollection(rest, filter);
    }

    @Override
    public Subscriber<GId, OperationRepresentation> getNotificationsSubscriber() throws SDKException {
        return new OperationNotificationSubscriber(rest);
    }
}
