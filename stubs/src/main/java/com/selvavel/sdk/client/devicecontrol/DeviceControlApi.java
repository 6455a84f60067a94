// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.devicecontrol;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.operation.OperationRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.notification.Subscriber;

/**
 * Operations under /devicecontrol/operations.
 */
public interface DeviceControlApi {

    OperationRepresentation getOperation(GId id) throws SDKException;

    /**
     * The platform sets the status PENDING and the creation time.
     */
    OperationRepresentation create(OperationRepresentation operation) throws SDKException;

    /**
     * Sends status, failure reason and fragments of the operation with its id.
     */
    OperationRepresentation update(OperationRepresentation operation) throws SDKException;

    OperationCollection getOperationsByFilter(OperationFilter filter) throws SDKException;

    /**
     * A new subscriber that delivers the operations created or changed for the subscribed
     * devices.
     */
    Subscriber<GId, OperationRepresentation> getNotificationsSubscriber() throws SDKException;
}
