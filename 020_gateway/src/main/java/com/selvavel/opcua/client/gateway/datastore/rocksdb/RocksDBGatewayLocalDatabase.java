/*
 * Stores the gateway's local state in one RocksDB key-value store: encryption data, a set of
 * scanned server ids, a crash flag, device credentials, alarm ids and device type mappings per
 * server. Singleton records sit under fixed keys, while alarm and mapping entries share one
 * keyspace under a text prefix plus the caller's key, which lets the size methods count them with
 * a prefix scan. Object values go through the injected RocksDBSerializer, while the crash flag and
 * alarm ids are stored as raw string bytes. Reads swallow RocksDB errors and return a default, and
 * writes rethrow them as RuntimeException. close clears the crash flag and then closes the store.
 */
package com.selvavel.opcua.client.gateway.datastore.rocksdb;

import c8y.ua.data.DeviceTypeMappedNodeCollection;

import com.selvavel.opcua.client.gateway.bootstrap.model.DeviceCredentials;
import com.selvavel.opcua.client.gateway.datastore.GatewayLocalDatabase;
import com.selvavel.opcua.client.gateway.datastore.model.EncryptionData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PreDestroy;

import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RocksDB-based implementation of GatewayLocalDatabase.
 *
 * This implementation uses RocksDB for persistent key-value storage.
 */
public class RocksDBGatewayLocalDatabase implements GatewayLocalDatabase {

    private static final Logger log = LoggerFactory.getLogger(RocksDBGatewayLocalDatabase.class);

    // Keys for different data types
    private static final String ENCRYPTION_KEY = "encryption";
    /**
     * Each of these fixed keys holds a single record, so every set or add call on it replaces the
     * whole stored value.
     */
    private static final String SCANNED_SERVERS_KEY = "scanned_servers";
    private static final String CRASH_FLAG_KEY = "crash_flag";
    private static final String CREDENTIALS_KEY = "credentials";
    /**
     * Prefixes for per-entry records; an alarm key "x" is stored as "alarm:x", so entries never
     * collide with the fixed keys above.
     */
    private static final String ALARM_CACHE_PREFIX = "alarm:";
    private static final String DEVICE_TYPE_MAPPING_PREFIX = "device_type:";

    private final RocksDB db;
    private final RocksDBSerializer serializer;
    /**
     * The scanned-server lock makes the read-modify-write of the stored set atomic within this
     * instance; the other two locks guard only the size scans.
     */
    private final ReadWriteLock scannedServersLock = new ReentrantReadWriteLock();
    private final ReadWriteLock alarmCacheLock = new ReentrantReadWriteLock();
    private final ReadWriteLock deviceTypeMappingLock = new ReentrantReadWriteLock();

    /**
     * Constructor that initializes RocksDB.
     *
     * @param dbPath The path where RocksDB files will be stored.
     * @param serializer The serialization strategy to use.
     */
    public RocksDBGatewayLocalDatabase(String dbPath, RocksDBSerializer serializer) {
        // Assigned before the try because a failed open throws, and the instance is never built.
        this.serializer = serializer;

        try {
            // Loads the native RocksDB library, which must happen before any Options or RocksDB
            // object is created.
            RocksDB.loadLibrary();

            Options options = new Options()
                    .setCreateIfMissing(true)
                    .setCreateMissingColumnFamilies(true);

            // Create the directory if it doesn't exist
            Path path = Paths.get(dbPath);
            // Creates the directory tree if absent; the return value is ignored, so an existing
            // directory is fine and a failure surfaces only when open runs.
            path.toFile().mkdirs();

            db = RocksDB.open(options, dbPath);

            log.info("RocksDB initialized at: {}", dbPath);
        } catch (RocksDBException e) {
            log.error("Failed to initialize RocksDB", e);
            // Wrapping as RuntimeException makes construction itself fail, so no instance exists
            // with an unopened db.
            throw new RuntimeException("Could not initialize RocksDB", e);
        }
    }

    // ===== Key-Value Operations (Encryption Data) =====

    @Override
    public EncryptionData getEncryptionData() {
        try {
            // Keys and string values are encoded with the platform default charset, and the
            // matching new String(...) on read decodes with the same charset.
            byte[] data = db.get(ENCRYPTION_KEY.getBytes());
            // Never returns null: a missing key yields an EncryptionData whose three fields are
            // all null.
            return data != null ? serializer.deserialize(data, EncryptionData.class) : new EncryptionData();
        } catch (RocksDBException e) {
            log.error("Failed to get encryption data", e);
            return new EncryptionData();
        }
    }

    @Override
    public void setEncryptionData(EncryptionData encryptionData) {
        try {
            // Passing null removes the record, so a later get returns the empty object again.
            if (encryptionData == null) {
                db.delete(ENCRYPTION_KEY.getBytes());
            } else {
                db.put(ENCRYPTION_KEY.getBytes(), serializer.serialize(encryptionData));
            }
        } catch (RocksDBException e) {
            log.error("Failed to set encryption data", e);
            throw new RuntimeException("Could not set encryption data", e);
        }
    }

    // ===== Scanned Servers Operations =====

    @Override
    public Set<String> getScannedServers() {
        // The read lock lets concurrent readers proceed but waits while add or remove is rewriting
        // the set.
        scannedServersLock.readLock().lock();
        try {
            byte[] data = db.get(SCANNED_SERVERS_KEY.getBytes());
            if (data == null) {
                return new HashSet<>();
            }
            // A missing key gives a new empty set; the result is deserialized from storage on each
            // call, so changing it does not alter what is stored.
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
            // Uses the unlocked reader because this thread already holds the write lock.
            Set<String> servers = getScannedServersInternal();
            // Adding an id already present leaves the set unchanged, but the set is still written
            // back.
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
     * Same logic as getScannedServers but without locking and with exceptions left to the caller,
     * for use inside the write-locked methods.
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
            // Removing an absent id is not an error; the unchanged set is rewritten.
            servers.remove(serverId);
            db.put(SCANNED_SERVERS_KEY.getBytes(), serializer.serialize(servers));
        } catch (RocksDBException e) {
            log.error("Failed to remove scanned server", e);
            throw new RuntimeException("Could not remove scanned server", e);
        } finally {
            scannedServersLock.writeLock().unlock();
        }
    }

    // ===== Crash Flag Operations =====

    @Override
    public String getCrashFlag() {
        try {
            byte[] data = db.get(CRASH_FLAG_KEY.getBytes());
            // Returns null both when no flag is stored and when the read fails, so callers cannot
            // tell those cases apart.
            return data != null ? new String(data) : null;
        } catch (RocksDBException e) {
            log.error("Failed to get crash flag", e);
            return null;
        }
    }

    @Override
    public void setCrashFlag(String crashFlag) {
        try {
            // null deletes the key; any other string, including an empty one, is stored as its
            // bytes.
            if (crashFlag == null) {
                db.delete(CRASH_FLAG_KEY.getBytes());
            } else {
                db.put(CRASH_FLAG_KEY.getBytes(), crashFlag.getBytes());
            }
        } catch (RocksDBException e) {
            log.error("Failed to set crash flag", e);
            throw new RuntimeException("Could not set crash flag", e);
        }
    }

    // ===== Credentials Operations =====

    @Override
    public DeviceCredentials getCredentials() {
        try {
            byte[] data = db.get(CREDENTIALS_KEY.getBytes());
            // Unlike encryption data, a missing record yields null rather than an empty object.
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

    // ===== Alarm Cache Operations =====

    @Override
    public void addAlarmCache(String alarmKey, String alarmId) {
        try {
            String key = ALARM_CACHE_PREFIX + alarmKey;
            // Overwrites any alarm id already cached for this key; a null alarmId would throw
            // NullPointerException here.
            db.put(key.getBytes(), alarmId.getBytes());
        } catch (RocksDBException e) {
            log.error("Failed to add alarm cache", e);
            throw new RuntimeException("Could not add alarm cache", e);
        }
    }

    @Override
    public Optional<String> getAlarmCache(String alarmKey) {
        try {
            String key = ALARM_CACHE_PREFIX + alarmKey;
            byte[] data = db.get(key.getBytes());
            // Optional.empty covers both a missing entry and a read failure.
            return data != null ? Optional.of(new String(data)) : Optional.empty();
        } catch (RocksDBException e) {
            log.error("Failed to get alarm cache", e);
            return Optional.empty();
        }
    }

    @Override
    public void removeAlarmCache(String alarmKey) {
        try {
            String key = ALARM_CACHE_PREFIX + alarmKey;
            // Deleting a key that was never stored is not an error in RocksDB.
            db.delete(key.getBytes());
        } catch (RocksDBException e) {
            log.error("Failed to remove alarm cache", e);
            throw new RuntimeException("Could not remove alarm cache", e);
        }
    }

    @Override
    public int getAlarmCacheSize() {
        int count = 0;
        alarmCacheLock.readLock().lock();
        // try-with-resources closes the native iterator even if the scan throws.
        try (RocksIterator iterator = db.newIterator()) {
            // With RocksDB's default bytewise key order all "alarm:" keys are contiguous, and seek
            // positions at the first key not less than the prefix.
            iterator.seek(ALARM_CACHE_PREFIX.getBytes());
            while (iterator.isValid()) {
                String key = new String(iterator.key());
                // The first key without the prefix ends the run; for keys "alarm:a", "alarm:b",
                // "credentials" the count is 2 and the scan stops at "credentials".
                if (!key.startsWith(ALARM_CACHE_PREFIX)) {
                    break;
                }
                count++;
                iterator.next();
            }
        } finally {
            alarmCacheLock.readLock().unlock();
        }
        return count;
    }

    // ===== Device Type Mapping Operations =====

    @Override
    public void addDeviceTypeMapping(String serverId, DeviceTypeMappedNodeCollection mapping) {
        try {
            String key = DEVICE_TYPE_MAPPING_PREFIX + serverId;
            // One mapping per server id; adding for the same server replaces the previous mapping.
            db.put(key.getBytes(), serializer.serialize(mapping));
        } catch (RocksDBException e) {
            log.error("Failed to add device type mapping", e);
            throw new RuntimeException("Could not add device type mapping", e);
        }
    }

    @Override
    public Optional<DeviceTypeMappedNodeCollection> getDeviceTypeMapping(String serverId) {
        try {
            String key = DEVICE_TYPE_MAPPING_PREFIX + serverId;
            byte[] data = db.get(key.getBytes());
            // Missing entries and read errors both give Optional.empty.
            return data != null ?
                    Optional.of(serializer.deserialize(data, DeviceTypeMappedNodeCollection.class)) :
                    Optional.empty();
        } catch (RocksDBException e) {
            log.error("Failed to get device type mapping", e);
            return Optional.empty();
        }
    }

    @Override
    public void removeDeviceTypeMapping(String serverId) {
        try {
            String key = DEVICE_TYPE_MAPPING_PREFIX + serverId;
            db.delete(key.getBytes());
        } catch (RocksDBException e) {
            log.error("Failed to remove device type mapping", e);
            throw new RuntimeException("Could not remove device type mapping", e);
        }
    }

    @Override
    public int getDeviceTypeMappingSize() {
        int count = 0;
        deviceTypeMappingLock.readLock().lock();
        try (RocksIterator iterator = db.newIterator()) {
            iterator.seek(DEVICE_TYPE_MAPPING_PREFIX.getBytes());
            // Same prefix scan as getAlarmCacheSize, counting the "device_type:" keys.
            while (iterator.isValid()) {
                String key = new String(iterator.key());
                if (!key.startsWith(DEVICE_TYPE_MAPPING_PREFIX)) {
                    break;
                }
                count++;
                iterator.next();
            }
        } finally {
            deviceTypeMappingLock.readLock().unlock();
        }
        return count;
    }

    // ===== Lifecycle =====

    @Override
    @PreDestroy
    public void close() {
        // db is final and set whenever construction succeeds, so this check only guards the
        // constructed case.
        if (db != null) {
            // Clears the flag before the store closes, so the flag stays stored only when close is
            // not reached; this write must precede db.close().
            setCrashFlag(null);
            db.close();
            log.info("RocksDB closed");
        }
    }
}
