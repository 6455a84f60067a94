// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.measurement;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.measurement.MeasurementCollectionRepresentation;
import com.selvavel.rest.representation.measurement.MeasurementRepresentation;
import com.selvavel.sdk.client.RestConnector;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.buffering.Future;
import com.selvavel.sdk.client.buffering.Futures;

import jakarta.ws.rs.core.MediaType;

/**
 * {@link MeasurementApi} over REST. A bulk create posts {"measurements": [...]} to the same
 * resource as a single one.
 */
public class MeasurementApiImpl implements MeasurementApi {

    static final String MEASUREMENTS = "/measurement/measurements";

    private final RestConnector rest;

    public MeasurementApiImpl(RestConnector rest) {
        this.rest = rest;
    }

    private static String path(GId id) {
        return MEASUREMENTS + "/" + RestConnector.encode(id.getValue());
    }

    @Override
    public MeasurementRepresentation getMeasurement(GId id) throws SDKException {
        return rest.get(path(id), MediaType.APPLICATION_JSON_TYPE, MeasurementRepresentation.class);
    }

    @Override
    public MeasurementRepresentation create(MeasurementRepresentation measurement) throws SDKException {
        return rest.post(MEASUREMENTS, MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE, measurement,
                MeasurementRepresentation.class);
    }

    @Override
    public void createWithoutResponse(MeasurementRepresentation measurement) throws SDKException {
        rest.postWithoutResponse(MEASUREMENTS, MediaType.APPLICATION_JSON_TYPE, measurement);
    }

    @Override
    public MeasurementCollectionRepresentation createBulk(MeasurementCollectionRepresentation measurements)
            throws SDKException {
        return rest.post(MEASUREMENTS, MediaType.APPLICATION_JSON_TYPE, MediaType.APPLICATION_JSON_TYPE, measurements,
                MeasurementCollectionRepresentation.class);
    }

    @Override
    public void createBulkWithoutResponse(MeasurementCollectionRepresentation measurements) throws SDKException {
        rest.postWithoutResponse(MEASUREMENTS, MediaType.APPLICATION_JSON_TYPE, measurements);
    }

    @Override
    public Future createAsync(MeasurementRepresentation measurement) throws SDKException {
        return Futures.run("measurement create", () -> create(measurement));
    }

    @Override
    public void delete(MeasurementRepresentation measurement) throws SDKException {
        rest.delete(path(measurement.getId()));
    }

    @Override
    public void deleteMeasurementsByFilter(MeasurementFilter filter) throws IllegalArgumentException, SDKException {
        if (filter == null) {
            throw new IllegalArgumentException("A filter is needed to delete measurements");
        }
        rest.delete(RestConnector.withQuery(MEASUREMENTS, filter.getQueryParams()));
    }

    @Override
    public MeasurementCollection getMeasurements() throws SDKException {
        return new MeasurementCollection(rest, null);
    }

    @Override
    public MeasurementCollection getMeasurementsByFilter(MeasurementFilter filter) throws SDKException {
        return new MeasurementCollection(rest, filter);
    }

    @Deprecated
    @Override
    public void deleteMeasurement(MeasurementRepresentation measurement) throws SDKException {
        delete(measurement);
    }
}
