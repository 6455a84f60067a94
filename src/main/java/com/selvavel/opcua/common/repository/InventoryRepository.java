package com.selvavel.opcua.common.repository;

import com.selvavel.model.idtype.GId;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.ProcessingMode;
import com.selvavel.sdk.client.inventory.InventoryApi;
import com.selvavel.sdk.client.inventory.PagedManagedObjectCollectionRepresentation;

import java.util.Collection;

/**
 * Extends InventoryApi so it can stand in wherever that API is injected. It adds child-device, OPC
 * UA server and retrying operations on top.
 */
public interface InventoryRepository extends InventoryApi {
	/**
	 * Ignores the processing mode and delegates to {@link #update(ManagedObjectRepresentation)}.
	 */
	default ManagedObjectRepresentation update(ManagedObjectRepresentation managedObject, ProcessingMode processingMode) {
		return update(managedObject);
	}

	/**
	 * Gets all child devices of the device identified by given id from Selvavel IoT.
	 * 
	 * @param deviceId
	 *            the source device id
	 * @return a collection of managed objects representing child devices associated with the source device
	 */
	public Collection<ManagedObjectRepresentation> getChildDevices(GId deviceId);

	/**
	 * Creates and associates a new managed object acting as a child device with the source device identified by given id.
	 * 
	 * @param c8yDeviceMO
	 *            the new device to associate with the source device
	 * @param deviceId
	 *            the id of the source device
	 * @return a representation of the same device which has been stored in Selvavel IoT
	 */
	public ManagedObjectRepresentation createChildDevice(final ManagedObjectRepresentation c8yDeviceMO, final GId deviceId);

	/**
	 * Adds an existing managed object as a child device of the source device.
	 * 
	 * @param parentId
	 *            the id of the source device
	 * @param childId
	 *            the id of the child device
	 */
	public void referenceChildDevice(GId parentId, GId childId);

	/**
	 * Deletes the managed object, together with its children if {@code deleteChildren} is set.
	 */
	public void delete(final GId moId, final boolean deleteChildren);

	/**
	 * @deprecated use {@link #delete(GId moId, boolean deleteChildren)} instead
	 */
	@Deprecated
	public void deleteCascadeChildrenOf(final GId parentId);

	/**
	 * Returns the managed objects whose c8y_OpcuaServerId equals the given server id, as a paged
	 * collection.
	 */
	public PagedManagedObjectCollectionRepresentation getServerNodes(final String serverId);

	/**
	 * Deletes the nodes of the server together with their children, then deletes the server
	 * managed object, whose id is the server id itself.
	 */
	public void deleteOpcuaServerWithNodes(final String serverId);

	/**
	 * Creates the managed object, retrying up to {@code maxRetries} times on failure.
	 */
	public ManagedObjectRepresentation create(final ManagedObjectRepresentation c8yDevice, final int maxRetries);

	/**
	 * Updates the managed object, retrying up to {@code maxRetries} times on failure.
	 */
	public ManagedObjectRepresentation update(ManagedObjectRepresentation c8yDevice, int maxRetries);

	/**
	 * True only when the inventory answers 404. Other failures are thrown rather than reported as
	 * missing.
	 */
	public boolean isMissing(GId moId);
}
