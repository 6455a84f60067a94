// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.devicecontrol;

import com.selvavel.rest.representation.operation.OperationCollectionRepresentation;
import com.selvavel.rest.representation.operation.OperationRepresentation;
import com.selvavel.sdk.client.PagedCollectionResource;
import com.selvavel.sdk.client.RestConnector;

/**
 * Operations matching a filter, by pages.
 */
public class OperationCollection extends PagedCollectionResource<OperationRepresentation, OperationCollectionRepresentation> {

    public OperationCollection(RestConnector rest, OperationFilter filter) {
        super(rest, DeviceControlApiImpl.OPERATIONS, filter, OperationCollectionRepresentation.class);
    }
}
