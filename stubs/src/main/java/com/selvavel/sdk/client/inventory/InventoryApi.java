// Stand-in: replacement of the platform client SDK, written from the gateway's calls.
package com.selvavel.sdk.client.inventory;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.rest.representation.inventory.SupportedMeasurementsRepresentation;
import com.selvavel.rest.representation.inventory.SupportedSeriesRepresentation;
import com.selvavel.sdk.client.QueryParam;
import com.selvavel.sdk.client.SDKException;

import java.util.List;

/**
 * The inventory: managed objects under /inventory/managedObjects.
 */
public interface InventoryApi {

    ManagedObjectRepresentation get(GId id) throws SDKException;

    /**
     * E.g. with InventoryParam.withChildren() or withParents().
     */
    ManagedObjectRepresentation get(GId id, QueryParam... params) throws SDKException;

    void delete(GId id) throws SDKException;

    /**
     * Deletes the object together with its child devices.
     */
    void deleteCascade(GId id) throws SDKException;

    /**
     * Sends the given fragments; the platform merges them into the stored object, and a fragment
     * set to null is removed.
     */
    ManagedObjectRepresentation update(ManagedObjectRepresentation managedObject) throws SDKException;

    ManagedObjectRepresentation create(ManagedObjectRepresentation managedObject) throws SDKException;

    ManagedObject getManagedObjectApi(GId id) throws SDKException;

    ManagedObjectCollection getManagedObjects() throws SDKException;

    ManagedObjectCollection getManagedObjectsByFilter(InventoryFilter filter) throws SDKException;

    Integer countManagedObjectsByFilter(InventoryFilter filter) throws SDKException;

    SupportedMeasurementsRepresentation getSupportedMeasurements(GId id) throws SDKException;

    SupportedSeriesRepresentation getSupportedSeries(GId id) throws SDKException;

    /**
     * @deprecated use {@link #getManagedObjectsByFilter(InventoryFilter)} with byIds
     */
    @Deprecated
    ManagedObjectCollection getManagedObjectsByListOfIds(List<GId> ids) throws SDKException;

    /**
     * @deprecated use {@link #getManagedObjectApi(GId)}
     */
    @Deprecated
    ManagedObject getManagedObject(GId id) throws SDKException;
}
