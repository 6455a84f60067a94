/*
 * Holds the outcome of a device-type fetch: device types keyed by string, a flag saying whether
 * the set covers all device types, and a flag noting that a deletion was seen. Instances come from
 * the constructors, from empty(), or from the fluent builder, whose build() hands its three fields
 * to the three-argument constructor.
 */
package com.selvavel.opcua.client.gateway.subscription.model;

import com.selvavel.opcua.common.model.mapping.DeviceType;

import java.util.HashMap;
import java.util.Map;

public class DeviceTypeFetchedItems {
	
	/**
	 * The map is kept as passed, not copied, so the caller and this object share one map.
	 */
	Map<String, DeviceType> deviceTypes;
	boolean isAllDeviceTypes;
	
	/**
	 * This is the only field with a setter, so it can still change after construction.
	 */
	boolean deletionDetected = false;

	public DeviceTypeFetchedItems() {
		this.deviceTypes = new HashMap<>();
		this.isAllDeviceTypes = false;
	}

	public DeviceTypeFetchedItems(Map<String, DeviceType> deviceTypes, boolean isAllDeviceTypes) {
		this.deviceTypes = deviceTypes;
		this.isAllDeviceTypes = isAllDeviceTypes;
	}

	public DeviceTypeFetchedItems(Map<String, DeviceType> deviceTypes, boolean isAllDeviceTypes,
			boolean deletionDetected) {
		this.deviceTypes = deviceTypes;
		this.isAllDeviceTypes = isAllDeviceTypes;
		this.deletionDetected = deletionDetected;
	}

	/**
	 * Each call returns a new instance with its own empty HashMap and both flags false, so adding
	 * to one result's map leaves other results untouched.
	 */
	public static DeviceTypeFetchedItems empty() {
		return new DeviceTypeFetchedItems();
	}

	public static DeviceTypeFetchedItemsBuilder builder() {
		return new DeviceTypeFetchedItemsBuilder();
	}

	public Map<String, DeviceType> getDeviceTypes() {
		return this.deviceTypes;
	}

	public boolean isAllDeviceTypes() {
		return this.isAllDeviceTypes;
	}

	public boolean isDeletionDetected() {
		return deletionDetected;
	}

	public void setDeletionDetected(boolean deletionDetected) {
		this.deletionDetected = deletionDetected;
	}

	public static class DeviceTypeFetchedItemsBuilder {
		private Map<String, DeviceType> deviceTypes;
		private boolean isAllDeviceTypes;
		private boolean deletionDetected;

		DeviceTypeFetchedItemsBuilder() {
		}

		public DeviceTypeFetchedItemsBuilder deviceTypes(Map<String, DeviceType> deviceTypes) {
			this.deviceTypes = deviceTypes;
			return this;
		}

		public DeviceTypeFetchedItemsBuilder isAllDeviceTypes(boolean isAllDeviceTypes) {
			this.isAllDeviceTypes = isAllDeviceTypes;
			return this;
		}

		public DeviceTypeFetchedItemsBuilder deletionDetected(boolean deletionDetected) {
			this.deletionDetected = deletionDetected;
			return this;
		}

		/**
		 * Builder fields that were never set give a null map and false flags, whereas empty()
		 * gives an empty map.
		 */
		public DeviceTypeFetchedItems build() {
			return new DeviceTypeFetchedItems(deviceTypes, isAllDeviceTypes, deletionDetected);
		}

		@Override
		public String toString() {
			return ("DeviceTypeFetchedItems.DeviceTypeFetchedItemsBuilder(deviceTypes=" + this.deviceTypes
					+ ", isAllDeviceTypes=" + this.isAllDeviceTypes + ", deletionDetected=" + this.deletionDetected
					+ ")");
		}
	}
}
