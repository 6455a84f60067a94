/*
 * Implements the inventory repository over two injected clients. Most methods pass straight
 * through to the inventory API, while creating and linking child devices posts directly through
 * the REST operations to a child-devices path built from the parent id. getChildDevices loads the
 * parent, then fetches every referenced child one at a time. Server teardown pages through the
 * objects tagged with the server id, cascade-deletes each non-device node, and then deletes the
 * server object alone. create and update wrap the plain calls with recursive retries.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class InventoryRepositoryImpl implements InventoryRepository {
	private static final Logger log = LoggerFactory.getLogger(InventoryRepositoryImpl.class);
	/**
	 * The single {deviceId} template variable is filled in by buildPath with the parent's id
	 * value.
	 */
	private static final String CHILD_DEVICES_PATH = "/inventory/managedObjects/{deviceId}/childDevices";

	@Autowired
	protected InventoryApi inventoryApi;
	@Autowired
	private RestOperations restOperations;

	@Override
	public Collection<ManagedObjectRepresentation> getChildDevices(GId deviceId) {
		// Filtering by the device's own id returns the parent itself; the children are taken from
		// its child-device references below.
		final InventoryFilter filter = new InventoryFilter().byIds(deviceId);
		final ManagedObjectCollection objectCollection = inventoryApi.getManagedObjectsByFilter(filter);
		// A null collection yields an empty list instead of failing on the get() call below.
		if (objectCollection == null) {
			return new ArrayList<>();
		}
		final List<ManagedObjectRepresentation> allObjects = new ArrayList<>();
		// Each referenced child costs one extra inventory get, so three children mean three
		// requests; a failing get propagates, and no partial list is returned.
		final Iterable<ManagedObjectRepresentation> objectIter = objectCollection.get().allPages();
		objectIter.forEach(childReferences -> childReferences.getChildDevices().getReferences()
				.forEach(childReference -> allObjects.add(inventoryApi.get(childReference.getManagedObject().getId()))));
		return allObjects;
	}

	@Override
	public ManagedObjectRepresentation createChildDevice(final ManagedObjectRepresentation child, final GId parentId) {
		// The child is posted to the parent's child-devices path, sending and accepting the
		// managed-object media type, and the stored representation from the response is returned.
		return restOperations.post(
				buildPath(CHILD_DEVICES_PATH, parentId.getValue()),
				InventoryMediaType.MANAGED_OBJECT,
				InventoryMediaType.MANAGED_OBJECT,
				child, ManagedObjectRepresentation.class);
	}

	@Override
	public void referenceChildDevice(final GId parent, final GId child) {
		// The reference carries only an object with the child's id set, so posting it links an
		// existing object to the parent without creating a new one.
		final ManagedObjectReferenceRepresentation childReference = new ManagedObjectReferenceRepresentation();
		final ManagedObjectRepresentation childMO = new ManagedObjectRepresentation();
		childMO.setId(child);
		childReference.setManagedObject(childMO);
		restOperations.postWithoutResponse(
				buildPath(CHILD_DEVICES_PATH, parent.getValue()),
				InventoryMediaType.MANAGED_OBJECT_REFERENCE,
				childReference);
	}

	@Override
	public void delete(GId moId, boolean deleteChildren) {
		// A cascade delete removes the object together with its children; the plain delete removes
		// only the object.
		if (deleteChildren) {
			inventoryApi.deleteCascade(moId);
		} else {
			inventoryApi.delete(moId);
		}
	}

	@Deprecated
	@Override
	public void deleteCascadeChildrenOf(GId parentId) {
		delete(parentId, true);
	}

	/**
	 * The template's single variable is replaced by the given value, and only the path part of the
	 * built URI is returned, e.g. "42" gives "/inventory/managedObjects/42/childDevices".
	 */
	private String buildPath(final String raw, final String onlyOnePathVariable) {
		final UriBuilder builder = UriBuilder.fromPath(raw);
		return builder.build(onlyOnePathVariable).getPath();
	}

	@Override
	public PagedManagedObjectCollectionRepresentation getServerNodes(final String serverId) {
		// Requests pages of 1000 objects whose server id property equals serverId, using the query
		// parameter defined at the end of the class.
		return getManagedObjects().get(1000, new OpcUaServerIdQueryParam(serverId));
	}

	@Override
	public void deleteOpcuaServerWithNodes(final String serverId) {
		final PagedManagedObjectCollectionRepresentation serverNodes = getServerNodes(serverId);
		// The ids are all collected first, so the paged listing is fully read before any object is
		// removed.
		final List<GId> nodeIds = new ArrayList<>();
		for (final ManagedObjectRepresentation mo : serverNodes.allPages()) {
			// Objects whose type equals "c8y_OpcuaDevice" (ignoring case) are skipped here; every
			// other matching node is cascade-deleted.
			if(!"c8y_OpcuaDevice".equalsIgnoreCase(mo.getType())) {
				nodeIds.add(mo.getId());
			}
		}
		for (final GId nodeId : nodeIds) {
			delete(nodeId, true);
		}
		// The server object is deleted last and without cascade, after its nodes are gone.
		delete(new GId(serverId), false);
	}

	@Override
	public ManagedObjectRepresentation create(final ManagedObjectRepresentation managedObject, final int retries) {
		// With retries below 1, one plain attempt is made and its exception propagates; with
		// retries 2 there are at most three attempts, and the third one runs unguarded.
		if (retries   < 1){
			return create(managedObject);
		}
		try {
			return create(managedObject);
		} catch (final Exception e) {
			log.warn("Error creating managed object: {}, retrying..", e.getMessage());
			int newCount = retries   - 1;
			return create(managedObject, newCount);
		}
	}

	@Override
	public boolean isMissing(GId inventoryId) {
		try {
			inventoryApi.get(inventoryId);
			return false;
		} catch (SDKException e) {
			// Only a 404 counts as missing; other SDK errors are logged and rethrown, and non-SDK
			// exceptions are not caught here.
			if (e.getHttpStatus() == 404) {
				return true;
			} else {
				log.warn("Unexpected SDK exception when checking for inventory existence", e);
				throw e;
			}
		}
	}

	@Override
	public ManagedObjectRepresentation update(final ManagedObjectRepresentation managedObject, final int retries) {
		// The same retry scheme as create: retries n allows up to n+1 attempts, and the last
		// failure is thrown.
		if (retries   < 1){
			return update(managedObject);
		}
		try {
			return update(managedObject);
		} catch (final Exception e) {
			log.warn("Error updating managed object: {}, retrying..", e.getMessage());
			int newCount = retries   - 1;
			return update(managedObject, newCount);
		}
	}

	/**
	 * Replaces the injected inventory API used by every delegating method in this class.
	 */
	public void setInventoryApi(InventoryApi inventoryApi) {
		this.inventoryApi = inventoryApi;
	}

	// InventoryApi methods, all delegated to the wrapped inventoryApi.

	@Override
	public ManagedObjectRepresentation get(GId id) throws SDKException {
		return inventoryApi.get(id);
	}

	@Override
	public ManagedObjectRepresentation get(GId id, QueryParam... queryParams) throws SDKException {
		return inventoryApi.get(id, queryParams);
	}

	@Override
	public void delete(GId id) throws SDKException {
		inventoryApi.delete(id);
	}

	@Override
	public void deleteCascade(GId id) throws SDKException {
		inventoryApi.deleteCascade(id);
	}

	@Override
	public ManagedObjectRepresentation update(ManagedObjectRepresentation managedObject) throws SDKException {
		return inventoryApi.update(managedObject);
	}

	@Override
	public ManagedObject getManagedObjectApi(GId id) throws SDKException {
		return inventoryApi.getManagedObjectApi(id);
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
	public ManagedObject getManagedObject(GId id) throws SDKException {
		return inventoryApi.getManagedObject(id);
	}

	/**
	 * Sends a parameter named "query" whose value already has spaces written as %20, with the
	 * server id inserted between quotes exactly as given.
	 */
	private static class OpcUaServerIdQueryParam extends QueryParam {
		OpcUaServerIdQueryParam(String serverId) {
			super(() -> "query", "c8y_OpcuaServerId%20eq%20'" + serverId + "'");
		}
	}
}
