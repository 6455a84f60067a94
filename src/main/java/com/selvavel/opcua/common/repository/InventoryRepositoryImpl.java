/*
 * Implements the inventory repository on top of an injected InventoryApi and RestOperations. Most
 * methods pass straight through to InventoryApi, while creating and referencing child devices post
 * to a childDevices path built from the parent id. getChildDevices fetches the objects matching an
 * id filter and then loads each referenced child with its own get call. The OPC UA server helpers
 * page through the nodes whose c8y_OpcuaServerId matches, delete them with cascade, and finally
 * delete the server object itself. The create and update overloads that take a retry count wrap
 * the single-shot calls in a recursive retry.
 */
package com.selvavel.opcua.common.repository;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.inventory.InventoryMediaType;
import com.selvavel.rest.representation.inventory.ManagedObjectReferenceRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.rest.representation.inventory.SupportedMeasurementsRepresentation;
import com.selvavel.rest.representation.inventory.SupportedSeriesRepresentation;
import com.selvavel.sdk.client.QueryParam;
import com.selvavel.sdk.client.RestOperations;
import com.selvavel.sdk.client.SDKException;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.selvavel.sdk.client.inventory.InventoryFilter;
import com.selvavel.sdk.client.inventory.ManagedObject;
import com.selvavel.sdk.client.inventory.ManagedObjectCollection;
import com.selvavel.sdk.client.inventory.PagedManagedObjectCollectionRepresentation;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class InventoryRepositoryImpl implements InventoryRepository {

    private static final Logger log = LoggerFactory.getLogger(InventoryRepositoryImpl.class);
    /**
     * Template with exactly one variable, which buildPath fills with the parent id value; for
     * example, id 42 gives /inventory/managedObjects/42/childDevices.
     */
    private static final String CHILD_DEVICES_PATH = "/inventory/managedObjects/{deviceId}/childDevices";

    /**
     * Protected, and can also be replaced later through setInventoryApi; every pass-through method
     * and helper in the class reads this field.
     */
    @Autowired
    protected InventoryApi inventoryApi;

    @Autowired
    private RestOperations restOperations;

    @Override
    public Collection<ManagedObjectRepresentation> getChildDevices(GId deviceId) {
        // The filter matches only the given id, so the result normally holds the parent itself;
        // the children come from its child references, not from the filter.
        InventoryFilter filter = new InventoryFilter().byIds(deviceId);
        ManagedObjectCollection objectCollection = inventoryApi.getManagedObjectsByFilter(filter);
        // A null collection yields an empty, mutable list rather than null.
        if (objectCollection == null) {
            return new ArrayList<>();
        }

        List<ManagedObjectRepresentation> allObjects = new ArrayList<>();
        // allPages walks every page of results, so a matching object on any page contributes its
        // children.
        Iterable<ManagedObjectRepresentation> objectIter = objectCollection.get().allPages();
        // A reference carries only the child's id, so each child costs one more inventoryApi.get
        // round trip; children are added in reference order, and a child referenced twice is added
        // twice.
        objectIter.forEach(childReferences ->
                childReferences.getChildDevices().getReferences()
                        .forEach(childReference ->
                                allObjects.add(inventoryApi.get(childReference.getManagedObject().getId()))
                        )
        );

        return allObjects;
    }

    @Override
    public ManagedObjectRepresentation createChildDevice(ManagedObjectRepresentation child, GId parentId) {
        // Posts the new child as a managed object to the parent's childDevices path and returns
        // the representation that the server answers with.
        return restOperations.post(buildPath(CHILD_DEVICES_PATH, parentId.getValue()), InventoryMediaType.MANAGED_OBJECT,
                InventoryMediaType.MANAGED_OBJECT, child, ManagedObjectRepresentation.class);
    }

    @Override
    public void referenceChildDevice(GId parent, GId child) {
        // The reference body needs only the child's id, so a bare ManagedObjectRepresentation
        // holding just that id is wrapped in the reference.
        ManagedObjectReferenceRepresentation childReference = new ManagedObjectReferenceRepresentation();
        ManagedObjectRepresentation childMO = new ManagedObjectRepresentation();
        childMO.setId(child);
        childReference.setManagedObject(childMO);

        restOperations.postWithoutResponse(buildPath(CHILD_DEVICES_PATH,parent.getValue()),
                InventoryMediaType.MANAGED_OBJECT_REFERENCE, childReference);
    }

    @Override
    public void delete(GId moId, boolean deleteChildren) {
        // deleteChildren chooses between deleteCascade and a plain delete of this one id.
        if (deleteChildren) {
            inventoryApi.deleteCascade(moId);
        } else {
            inventoryApi.delete(moId);
        }
    }

    @Deprecated
    @Override
    public void deleteCascadeChildrenOf(GId parentId) {
        // Same as delete with deleteChildren true, so the parent id itself is passed to
        // deleteCascade, not only its children.
        delete(parentId, true);
    }

    private String buildPath(String raw, String onlyOnePathVariable) {
        // Expands the template with the value as its single variable and returns only the path
        // part of the built URI.
        UriBuilder builder = UriBuilder.fromPath(raw);
        return builder.build(onlyOnePathVariable).getPath();
    }

    @Override
    public PagedManagedObjectCollectionRepresentation getServerNodes(String serverId) {
        // Asks for the objects whose c8y_OpcuaServerId equals serverId, with 1000 as the page size
        // argument; the filter text comes from OpcUaServerIdQueryParam below.
        return getManagedObjects().get(1000, new OpcUaServerIdQueryParam(serverId));
    }

    @Override
    public void deleteOpcuaServerWithNodes(String serverId) {
        PagedManagedObjectCollectionRepresentation serverNodes = getServerNodes(serverId);
        // Ids are collected first and deleted only after the loop, so no node is deleted while
        // allPages is still fetching further pages.
        final List<GId> nodeIds = new ArrayList<>();
        for (ManagedObjectRepresentation mo : serverNodes.allPages()) {
            // Objects of type c8y_OpcuaDevice, compared case-insensitively, are skipped here.
            // Every other node is deleted together with its children, once all pages are read.
            if (!"c8y_OpcuaDevice".equalsIgnoreCase(mo.getType())) {
                nodeIds.add(mo.getId());
            }
        }
        for (final GId nodeId : nodeIds) {
            delete(nodeId, true);
        }
        // The server object is removed last, with a plain, non-cascading delete.
        delete(new GId(serverId), false);
    }

    @Override
    public ManagedObjectRepresentation create(ManagedObjectRepresentation managedObject, int retries) {
        // With retries below 1, one attempt is made and any exception reaches the caller. For
        // example, retries 2 allows up to three attempts, with a warning logged after each of the
        // first two failures.
        if (retries<1) {
            return create(managedObject);
        }
        // Retries happen at once with no delay, and any Exception triggers one, not only
        // SDKException.
        try {
            return create(managedObject);
        } catch(Exception e) {
            log.warn("Error creating managed object: {}, retrying..", e.getMessage());
            retries--;
            return create(managedObject, retries);
        }
    }

    @Override
    public boolean isMissing(GId inventoryId) {
        // Existence is probed with a full get whose result is discarded; only HTTP 404 counts as
        // missing.
        try {
            inventoryApi.get(inventoryId);
            return false;
        } catch (SDKException e ) {
            if (e.getHttpStatus() == 404) {
                return true;
            } else {
                // Any other status is logged and rethrown, so a server error is never reported as
                // absence.
                log.warn("Unexpected SDK exception when checking for inventory existence", e);
                throw e;
            }
        }
    }

    @Override
    public ManagedObjectRepresentation update(ManagedObjectRepresentation managedObject, int retries) {
        // Same retry scheme as create: retries 1 gives two attempts, and the last failure
        // propagates.
        if (retries<1) {
            return update(managedObject);
        }
        try {
            return update(managedObject);
        } catch(Exception e) {
            log.warn("Error updating managed object: {}, retrying..", e.getMessage());
            retries--;
            return update(managedObject, retries);
        }
    }

    public void setInventoryApi(InventoryApi inventoryApi) {
        this.inventoryApi = inventoryApi;
    }


    /**
     * From here on, each method delegates one-to-one to InventoryApi and adds no checks or
     * retries.
     */
    @Override
    public ManagedObjectRepresentation get(final GId id) throws SDKException {
        return inventoryApi.get(id);
    }

    @Override
    public ManagedObjectRepresentation get(final GId id, final QueryParam ... params) throws SDKException {
        return inventoryApi.get(id, params);
    }

    @Override
    public void delete(final GId id) throws SDKException {
        inventoryApi.delete(id);
    }

    @Override
    public void deleteCascade(GId id) throws SDKException {
        inventoryApi.deleteCascade(id);
    }

    @Override
    public ManagedObjectRepresentation update(ManagedObjectRepresentation managedObjectRepresentation) throws SDKException {
        return inventoryApi.update(managedObjectRepresentation);
    }

    @Override
    public ManagedObject getManagedObjectApi(GId gid) throws SDKException {
        return inventoryApi.getManagedObjectApi(gid);
    }

    @Override
    public ManagedObjectRepresentation create(ManagedObjectRepresentation managedObject) throws SDKException {
        return inventoryApi.create(managedObject);
    }

    @Override
    public ManagedObjectCollection getManagedObjects() throws SDKException {
        return inventoryApi.getManagedObjects();
    }

    @Override
    public ManagedObjectCollection getManagedObjectsByFilter(InventoryFilter filter) throws SDKException {
        return inventoryApi.getManagedObjectsByFilter(filter);
    }

    @Override
    public Integer countManagedObjectsByFilter(InventoryFilter filter) throws SDKException {
        return inventoryApi.countManagedObjectsByFilter(filter);
    }

    @Override
    public SupportedMeasurementsRepresentation getSupportedMeasurements(GId id) throws SDKException {
        return inventoryApi.getSupportedMeasurements(id);
    }

    @Override
    public SupportedSeriesRepresentation getSupportedSeries(GId id) throws SDKException {
        return inventoryApi.getSupportedSeries(id);
    }

    @Deprecated
    @Override
    public ManagedObjectCollection getManagedObjectsByListOfIds(List<GId> ids) throws SDKException {
        return inventoryApi.getManagedObjectsByListOfIds(ids);
    }

    @Deprecated
    @Override
    public ManagedObject getManagedObject(GId gid) throws SDKException {
        return inventoryApi.getManagedObject(gid);
    }


    /**
     * Builds the parameter named query with an expression that compares c8y_OpcuaServerId to the
     * quoted id; the spaces in the fixed text are already written as %20.
     */
    private static class OpcUaServerIdQueryParam extends QueryParam {
        OpcUaServerIdQueryParam(String serverId) {
            super(() -> "query", "c8y_OpcuaServerId%20eq%20'" + encodeQueryLiteral(serverId) + "'");
        }

        /**
         * Doubles single quotes so the id stays one quoted literal (a'b becomes a''b), then
         * URL-encodes it. URLEncoder writes a space as +, which is swapped for %20; a literal + in
         * the input has already become %2B and is unaffected. A null value becomes the text null
         * through String.valueOf.
         */
        private static String encodeQueryLiteral(String value) {
            String quoted = String.valueOf(value).replace("'", "''");
            return URLEncoder.encode(quoted, StandardCharsets.UTF_8).replace("+", "%20");
        }
    }
}
