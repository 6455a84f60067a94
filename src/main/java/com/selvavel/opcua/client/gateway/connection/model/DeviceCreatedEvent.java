/*
 * Event carrying only the id of a device that was created; the id cannot be changed after
 * construction.
 */
package com.selvavel.opcua.client.gateway.connection.model;

public class DeviceCreatedEvent {
	private String deviceId;

	public DeviceCreatedEvent(String deviceId) {
		super();
		this.deviceId = deviceId;
	}

	public String getDeviceId() {
		return deviceId;
	}

}
