// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.inventory;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.inventory.InventoryMediaType;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.rest.representation.inventory.SupportedMeasurementsRepresentation;
import com.selvavel.rest.representation.inventory.SupportedSeriesRepresentation;
import com.selvavel.sdk.client.QueryParam;
import com.selvavel.sdk.client.RestConnector;
import com.selvavel.sdk.client.SDKException;

import jakarta.ws.rs.core.MediaType;

import java.util.List;

/**
 * {@link InventoryApi} over REST.
 */
public class InventoryApiImpl implements InventoryApi {

    static final String MANAGED_OBJECTS = "/inventory/managedObjects";

    private final RestConnector rest;

    public InventoryApiImpl(RestConnector rest) {
        this.rest = rest;
    }

    private static String path(GId id) {
        return MANAGED_OBJECTS + "/" + RestConnector.encode(id.getValue());
    }

    @Override
    public ManagedObjectRepresentation get(GId id) throws SDKException {
        return rest.get(path(id), InventoryMediaType.MANAGED_OBJECT, ManagedObjectRepresentation.class);
    }

    @Override
    public ManagedObjectRepresentation get(GId id, QueryParam... params) throws SDKException {
        return rest.get(RestConnector.withQuery(path(id), null, params), InventoryMediaType.MANAGED_OBJECT,
                ManagedObjectRepresentation.class);
    }

    @Override
    public void delete(GId id) throws SDKException {
        rest.delete(path(id));
    }

    @Override
    public void deleteCascade(GId id) throws SDKException {
        rest.delete(path(id) + "?cascade=true");
    }

    @Override
    public ManagedObjectRepresentation update(ManagedObjectRepresentation managedObject) throws SDKException {
        return rest.put(path(managedObject.getId()), InventoryMediaType.MANAGED_OBJECT, managedObject,
                ManagedObjectRepresentation.class);
    }

    @Override
    public ManagedObjectRepresentation create(ManagedObjectRepresentation managedObject) throws SDKException {
        return rest.post(MANAGED_OBJECTS, InventoryMediaType.MANAGED_OBJECT, InventoryMediaType.MANAGED_OBJECT,
                managedObject, ManagedObjectRepresentation.class);
    }

    @Override
    public ManagedObject getManagedObjectApi(GId id) throws SDKException {
        return new ManagedObject(this, id);
    }

    @Override
    public ManagedObjectCollection getManagedObjects() throws SDKException {
        return new ManagedObjectCollection(rest, null);
    }

    @Override
    public ManagedObjectCollection getManagedObjectsByFilter(InventoryFilter filter) throws SDKException {
        return new ManagedObjectCollection(rest, filter);
    }

    /**
     * GET /inventory/managedObjects/count with the filter, answered by a plain number.
     */
    @Override
    public Integer countManagedObjectsByFilter(InventoryFilter filter) throws SDKException {
        String url = RestConnector.withQuery(MANAGED_OBJECTS + "/count", filter == null ? null : filter.getQueryParams());
        String count = rest.get(url, MediaType.APPLICATION_JSON_TYPE, String.class);
        return Integer.valueOf(count.trim());
    }

    @Override
    public SupportedMeasurementsRepresentation getSupportedMeasurements(GId id) throws SDKException {
        return rest.get(path(id) + "/supportedMeasurements", MediaType.APPLICATION_JSON_TYPE,
                SupportedMeasurementsRepresentation.class);
    }

    @Override
    public SupportedSeriesRepresentation getSupportedSeries(GId id) throws SDKException {
        return rest.get(path(id) + "/supportedSeries", MediaType.APPLICATION_JSON_TYPE, SupportedSeriesRepresentation.class);
    }

    @Deprecated
    @Override
    public ManagedObjectCollection getManagedObjectsByListOfIds(List<GId> ids) throws SDKException {
        return getManagedObjectsByFilter(new InventoryFilter().byIds(ids.toArray(new GId[0])));
    }

    @Deprecated
    @Override
    public ManagedObject getManagedObject(GId id) throws SDKException {
        return getManagedObjectApi(id);
    }
}
