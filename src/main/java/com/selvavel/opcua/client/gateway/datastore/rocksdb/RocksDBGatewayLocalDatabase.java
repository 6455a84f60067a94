/*
 * Implements the gateway's local store on one embedded RocksDB database, keeping each kind of data
 * under its own fixed key or key prefix. Encryption data, credentials, the scanned-server set and
 * device type mappings are turned into bytes by the injected serializer, while the crash flag and
 * alarm cache values are stored as raw string bytes. The scanned-server ids live as one serialized
 * set that each change reads, modifies and writes back under a write lock. Getters that read a key
 * log a failure and return an empty or null result, whereas writing methods rethrow failures as
 * RuntimeException. The constructor opens the database and close releases it.
 */
package com.selvavel.opcua.client.gateway.datastore.rocksdb;

import c8y.ua.data.DeviceTypeMappedNodeCollection;

import com.selvavel.opcua.client.gateway.bootstrap.model.DeviceCredentials;
import com.selvavel.opcua.client.gateway.datastore.GatewayLocalDatabase;
import com.selvavel.opcua.client.gateway.datastore.model.EncryptionData;

import javax.annotation.PreDestroy;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RocksDB implementation of the GatewayLocalDatabase.
 */
public class RocksDBGatewayLocalDatabase implements GatewayLocalDatabase {

	private static final Logger log = LoggerFactory.getLogger(RocksDBGatewayLocalDatabase.class);
	
	// Key prefixes to namespace different types of data
	private static final String ENCRYPTION_KEY = "encryption";
	/**
	 * Fixed keys hold one value each, while the two prefixes below put many entries into the same
	 * key space, told apart only by the leading text.
	 */
	private static final String SCANNED_SERVERS_KEY = "scanned_servers";
	private static final String CRASH_FLAG_KEY = "crash_flag";
	private static final String CREDENTIALS_KEY = "credentials";
	private static final String ALARM_CACHE_PREFIX = "alarm:";
	private static final String DEVICE_TYPE_MAPPING_PREFIX = "device_type:";
	
	private final RocksDB db;
	private Options options;
	private final RocksDBSerializer serializer;
	/**
	 * Guards the read-modify-write of the scanned-server set so that two concurrent adds cannot
	 * both read the old set and have one write drop the other's id.
	 */
	private final ReadWriteLock scannedServersLock = new ReentrantReadWriteLock();
	private final ReadWriteLock alarmCacheLock = new ReentrantReadWriteLock();
	private final ReadWriteLock deviceTypeMappingLock = new ReentrantReadWriteLock();
	
	public RocksDBGatewayLocalDatabase(String dbPath, RocksDBSerializer serializer) {
		this.serializer = serializer;
		
		try {
			// The native library must be loaded before any Options or RocksDB object is created.
			RocksDB.loadLibrary();
			this.options = new Options()
					.setCreateIfMissing(true)
					.setCreateMissingColumnFamilies(true);
			
			// Ensure the directory exists
			Path path = Paths.get(dbPath);
			// The mkdirs result is ignored; it is false when the directory already exists, and a
			// real failure surfaces as the RocksDBException from open.
			path.toFile().mkdirs();
			
			// Open the database
			this.db = RocksDB.open(options, dbPath);
			log.info("RocksDB initialized at: {}", dbPath);
		} catch (RocksDBException e) {
			log.error("Failed to initialize RocksDB", e);
			// Options holds a native handle, so it is released here because no database will use
			// it.
			options.close();
			throw new RuntimeException("Could not initialize RocksDB", e);
		}
	}
	
	@Override
	public EncryptionData getEncryptionData() {
		try {
			byte[] data = db.get(ENCRYPTION_KEY.getBytes());
			if (data == null) {
				return new EncryptionData();
			}
			return serializer.deserialize(data, EncryptionData.class);
		} catch (RocksDBException e) {
			log.error("Failed to get encryption data", e);
			return new EncryptionData();
		}
	}
	
	@Override
	public void setEncryptionData(EncryptionData data) {
		try {
			if (data == null) {
				db.delete(ENCRYPTION_KEY.getBytes());
			} else {
				db.put(ENCRYPTION_KEY.getBytes(), serializer.serialize(data));
			}
		} catch (RocksDBException e) {
			log.error("Failed to set encryption data", e);
			throw new RuntimeException("Could not set encryption data", e);
		}
	}
	
	@Override
	public Set<String> getScannedServers() {
		scannedServersLock.readLock().lock();
		try {
			byte[] data = db.get(SCANNED_SERVERS_KEY.getBytes());
			if (data == null) {
				return new HashSet<>();
			}
			// The set is read back as a raw HashSet, so its element type is whatever the
			// serializer restores.
			return serializer.deserialize(data, HashSet.class);
		} catch (RocksDBException e) {
			log.error("Failed to get scanned servers", e);
			return new HashSet<>();
		} finally {
			scannedServersLock.readLock().unlock();
		}
	}
	
	@Override
	public void addScannedServer(String serverId) {
		scannedServersLock.writeLock().lock();
		try {
			// Reads through the internal helper, which throws instead of returning an empty set,
			// so a failed read aborts the add rather than overwriting the stored set with just
			// this one id.
			Set<String> servers = getScannedServersInternal();
			// Adding an id already present leaves the set unchanged, but it is still written back.
			servers.add(serverId);
			db.put(SCANNED_SERVERS_KEY.getBytes(), serializer.serialize(servers));
		} catch (RocksDBException e) {
			log.error("Failed to add scanned server", e);
			throw new RuntimeException("Could not add scanned server", e);
		} finally {
			scannedServersLock.writeLock().unlock();
		}
	}
	
	/**
	 * Takes no lock itself; callers must already hold the write lock.
	 */
	private Set<String> getScannedServersInternal() throws RocksDBException {
		byte[] data = db.get(SCANNED_SERVERS_KEY.getBytes());
		if (data == null) {
			return new HashSet<>();
		}
		return serializer.deserialize(data, HashSet.class);
	}
	
	@Override
	public void removeScannedServer(String serverId) {
		scannedServersLock.writeLock().lock();
		try {
			Set<String> servers = getScannedServersInternal();
			// Removing an id that is not present leaves the set as it was and rewrites it
			// unchanged.
			servers.remove(serverId);
			db.put(SCANNED_SERVERS_KEY.getBytes(), serializer.serialize(servers));
		} catch (RocksDBException e) {
			log.error("Failed to remove scanned server", e);
			throw new RuntimeException("Could not remove scanned server", e);
		} finally {
			scannedServersLock.writeLock().unlock();
		}
	}
	
	@Override
	public String getCrashFlag() {
		try {
			byte[] data = db.get(CRASH_FLAG_KEY.getBytes());
			// The flag is the device id bytes written by setCrashFlag, decoded with the platform
			// default charset; absence means no flag is set.
			return data != null ? new String(data) : null;
		} catch (RocksDBException e) {
			log.error("Failed to get crash flag", e);
			return null;
		}
	}
	
	@Override
	public void setCrashFlag(String deviceId) {
		try {
			// Null clears the flag; close uses this path on shutdown.
			if (deviceId == null) {
				db.delete(CRASH_FLAG_KEY.getBytes());
			} else {
				db.put(CRASH_FLAG_KEY.getBytes(), deviceId.getBytes());
			}
		} catch (RocksDBException e) {
			log.error("Failed to set crash flag", e);
			throw new RuntimeException("Could not set crash flag", e);
		}
	}
	
	@Override
	public DeviceCredentials getCredentials() {
		try {
			byte[] data = db.get(CREDENTIALS_KEY.getBytes());
			// Null means no credentials are stored or the read failed; callers cannot tell these
			// cases apart.
			return data != null ? serializer.deserialize(data, DeviceCredentials.class) : null;
		} catch (RocksDBException e) {
			log.error("Failed to get credentials", e);
			return null;
		}
	}
	
	@Override
	public void setCredentials(DeviceCredentials credentials) {
		try {
			if (credentials == null) {
				db.delete(CREDENTIALS_KEY.getBytes());
			} else {
				db.put(CREDENTIALS_KEY.getBytes(), serializer.serialize(credentials));
			}
		} catch (RocksDBException e) {
			log.error("Failed to set credentials", e);
			throw new RuntimeException("Could not set credentials", e);
		}
	}
	
	@Override
	public void addAlarmCache(String key, String value) {
		try {
			// For example key "x1" is stored as "alarm:x1", so it cannot collide with the fixed
			// keys or device type entries.
			String prefixedKey = ALARM_CACHE_PREFIX + key;
			// A null value throws NullPointerException here before anything is written.
			db.put(prefixedKey.getBytes(), value.getBytes());
		} catch (RocksDBException e) {
			log.error("Failed to add alarm cache", e);
			throw new RuntimeException("Could not add alarm cache", e);
		}
	}
	
	@Override
	public Optional<String> getAlarmCache(String key) {
		try {
			String prefixedKey = ALARM_CACHE_PREFIX + key;
			byte[] data = db.get(prefixedKey.getBytes());
			return data != null ? Optional.of(new String(data)) : Optional.empty();
		} catch (RocksDBException e) {
			log.error("Failed to get alarm cache", e);
			return Optional.empty();
		}
	}
	
	@Override
	public void removeAlarmCache(String key) {
		try {
			String prefixedKey = ALARM_CACHE_PREFIX + key;
			db.delete(prefixedKey.getBytes());
		} catch (RocksDBException e) {
			log.error("Failed to remove alarm cache", e);
			throw new RuntimeException("Could not remove alarm cache", e);
		}
	}
	
	@Override
	public int getAlarmCacheSize() {
		// Counts entries by scanning all keys that start with the prefix
		alarmCacheLock.readLock().lock();
		try {
			int count = 0;
			// The iterator wraps a native resource, so try-with-resources closes it even when the
			// loop exits early.
			try (RocksIterator iterator = db.newIterator()) {
				// With RocksDB's default bytewise key order all prefixed keys are contiguous, so
				// seek lands on the first one and the loop stops at the first non-matching key.
				// With keys "alarm:a", "alarm:b" and "credentials" the count is 2 and iteration
				// stops at "credentials".
				iterator.seek(ALARM_CACHE_PREFIX.getBytes());
				while (iterator.isValid()) {
					String keyStr = new String(iterator.key());
					if (!keyStr.startsWith(ALARM_CACHE_PREFIX)) {
						break;
					}
					count++;
					iterator.next();
				}
			}
			// Each call scans every entry, so the cost grows with the cache size.
			return count;
		} finally {
			alarmCacheLock.readLock().unlock();
		}
	}
	
	@Override
	public void addDeviceTypeMapping(String deviceId, DeviceTypeMappedNodeCollection mapping) {
		try {
			// A device id "d1" is stored under "device_type:d1", and the value is the serialized
			// mapping collection.
			String key = DEVICE_TYPE_MAPPING_PREFIX + deviceId;
			db.put(key.getBytes(), serializer.serialize(mapping));
		} catch (RocksDBException e) {
			log.error("Failed to add device type mapping", e);
			throw new RuntimeException("Could not add device type mapping", e);
		}
	}
	
	@Override
	public Optional<DeviceTypeMappedNodeCollection> getDeviceTypeMapping(String deviceId) {
		try {
			String key = DEVICE_TYPE_MAPPING_PREFIX + deviceId;
			byte[] data = db.get(key.getBytes());
			return data != null ? 
				Optional.of(serializer.deserialize(data, DeviceTypeMappedNodeCollection.class)) : 
				Optional.empty();
		} catch (RocksDBException e) {
			log.error("Failed to get device type mapping", e);
			return Optional.empty();
		}
	}
	
	@Override
	public void removeDeviceTypeMapping(String deviceId) {
		try {
			String key = DEVICE_TYPE_MAPPING_PREFIX + deviceId;
			db.delete(key.getBytes());
		} catch (RocksDBException e) {
			log.error("Failed to remove device type mapping", e);
			throw new RuntimeException("Could not remove device type mapping", e);
		}
	}
	
	@Override
	public int getDeviceTypeMappingSize() {
		// Counts entries the same way as getAlarmCacheSize
		deviceTypeMappingLock.readLock().lock();
		try {
			int count = 0;
			try (RocksIterator iterator = db.newIterator()) {
				// With keys "device_type:d1" and "encryption", the scan counts 1 and stops at
				// "encryption", which sorts after the prefix.
				iterator.seek(DEVICE_TYPE_MAPPING_PREFIX.getBytes());
				while (iterator.isValid()) {
					String keyStr = new String(iterator.key());
					if (!keyStr.startsWith(DEVICE_TYPE_MAPPING_PREFIX)) {
						break;
					}
					count++;
					iterator.next();
				}
			}
			return count;
		} finally {
			deviceTypeMappingLock.readLock().unlock();
		}
	}
	
	@Override
	@PreDestroy
	public void close() {
		if (db != null) {
			// Clear the crash flag
			setCrashFlag(null);
			db.close();
			// Options is closed after the database that was opened with it.
			options.close();
			log.info("RocksDB closed");
		}
	}
}
