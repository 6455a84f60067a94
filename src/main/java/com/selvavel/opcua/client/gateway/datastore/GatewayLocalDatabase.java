package com.selvavel.opcua.client.gateway.datastore;

import c8y.ua.data.DeviceTypeMappedNodeCollection;

import com.selvavel.opcua.client.gateway.bootstrap.model.DeviceCredentials;
import com.selvavel.opcua.client.gateway.datastore.model.EncryptionData;

import java.util.Optional;
import java.util.Set;

/**
 * Interface for local database storage in the OPC-UA Gateway.
 */
public interface GatewayLocalDatabase {
	
	/**
	 * Get the encryption data (salt, IV, encrypted key)
	 */
	EncryptionData getEncryptionData();
	
	/**
	 * Set the encryption data
	 */
	void setEncryptionData(EncryptionData data);
	
	/**
	 * Get the set of scanned server IDs
	 */
	Set<String> getScannedServers();
	
	/**
	 * Add a scanned server ID
	 */
	void addScannedServer(String serverId);
	
	/**
	 * Remove a scanned server ID
	 */
	void removeScannedServer(String serverId);
	
	/**
	 * Get the crash flag
	 */
	String getCrashFlag();
	
	/**
	 * Set the crash flag
	 */
	void setCrashFlag(String deviceId);
	
	/**
	 * Get device credentials
	 */
	DeviceCredentials getCredentials();
	
	/**
	 * Set device credentials
	 */
	void setCredentials(DeviceCredentials credentials);
	
	/**
	 * Add an alarm cache entry
	 */
	void addAlarmCache(String alarmKey, String alarmId);
	
	/**
	 * Get an alarm cache entry
	 */
	Optional<String> getAlarmCache(String alarmKey);
	
	/**
	 * Remove an alarm cache entry
	 */
	void removeAlarmCache(String alarmKey);
	
	/**
	 * Get the size of the alarm cache
	 */
	int getAlarmCacheSize();
	
	/**
	 * Add a device type mapping
	 */
	void addDeviceTypeMapping(String deviceId, DeviceTypeMappedNodeCollection mapping);
	
	/**
	 * Get a device type mapping
	 */
	Optional<DeviceTypeMappedNodeCollection> getDeviceTypeMapping(String deviceId);
	
	/**
	 * Remove a device type mapping
	 */
	void removeDeviceTypeMapping(String deviceId);
	
	/**
	 * Get the size of the device type mapping cache
	 */
	int getDeviceTypeMappingSize();
	
	/**
	 * Close the database connection and release resources
	 */
	void close();
}
