// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.measurement;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.measurement.MeasurementCollectionRepresentation;
import com.selvavel.rest.representation.measurement.MeasurementRepresentation;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.buffering.Future;

/**
 * Measurements under /measurement/measurements.
 */
public interface MeasurementApi {

    MeasurementRepresentation getMeasurement(GId id) throws SDKException;

    MeasurementRepresentation create(MeasurementRepresentation measurement) throws SDKException;

    void createWithoutResponse(MeasurementRepresentation measurement) throws SDKException;

    /**
     * Creates all measurements of the collection in one request.
     */
    MeasurementCollectionRepresentation createBulk(MeasurementCollectionRepresentation measurements) throws SDKException;

    void createBulkWithoutResponse(MeasurementCollectionRepresentation measurements) throws SDKException;

    /**
     * Sends the create in the background.
     */
    Future createAsync(MeasurementRepresentation measurement) throws SDKException;

    void delete(MeasurementRepresentation measurement) throws SDKException;

    /**
     * Throws IllegalArgumentException for a null filter rather than deleting every measurement.
     */
    void deleteMeasurementsByFilter(MeasurementFilter filter) throws IllegalArgumentException, SDKException;

    MeasurementCollection getMeasurements() throws SDKException;

    MeasurementCollection getMeasurementsByFilter(MeasurementFilter filter) throws SDKException;

    /**
     * @deprecated use {@link #delete(MeasurementRepresentation)}
     */
    @Deprecated
    void deleteMeasurement(MeasurementRepresentation measurement) throws SDKException;
}
