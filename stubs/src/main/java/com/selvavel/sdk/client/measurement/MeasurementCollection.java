// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.measurement;

import com.selvavel.rest.representation.measurement.MeasurementCollectionRepresentation;
import com.selvavel.rest.representation.measurement.MeasurementRepresentation;
import com.selvavel.sdk.client.PagedCollectionResource;
import com.selvavel.sdk.client.RestConnector;

/**
 * Measurements matching a filter, by pages.
 */
public class MeasurementCollection
        extends PagedCollectionResource<MeasurementRepresentation, MeasurementCollectionRepresentation> {

    public MeasurementCollection(RestConnector rest, MeasurementFilter filter) {
        super(rest, MeasurementApiImpl.MEASUREMENTS, filter, MeasurementCollectionRepresentation.class);
    }
}
