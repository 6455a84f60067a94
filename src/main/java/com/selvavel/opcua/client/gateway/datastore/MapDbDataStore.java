/*
 * Persists serializable values in a MapDB database, keyed by strings inside named hash maps, with
 * a shared "common" map for the calls that take no collection. Every store, and every remove that
 * reaches its map, opens or creates that map with string keys and Java-serialized values, changes
 * it, then commits at once. Reads and collection removes return empty when the collection does not
 * exist yet. Closing first deletes the crash-check entry, then closes the database if it is still
 * open.
 */
package com.selvavel.opcua.client.gateway.datastore;

import java.io.Serializable;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.mapdb.DB;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class MapDbDataStore implements DataStore, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(MapDbDataStore.class);

    /**
     * Map name used by the overloads that take no collection argument.
     */
    private static final String COMMON_MAP_KEY = "common";

    private final DB db;

    @Override
    public void store(String collection, String key, Serializable value, long ttl) {
        // The ttl is in milliseconds; for example 5000 lets an entry expire five seconds after it
        // was put or last replaced.
        HTreeMap<String, Object> map = createOrOpenMap(collection, Optional.of(ttl));
        map.put(key, value);
        // Committing after each put means no change waits on a later call to be committed.
        db.commit();
    }

    @Override
    public void store(String key, Serializable value) {
        HTreeMap<String, Object> map = createOrOpenMap(COMMON_MAP_KEY, Optional.empty());
        map.put(key, value);
        db.commit();
    }

    @Override
    public <T extends Serializable> Optional<T> get(String key) {
        return get(COMMON_MAP_KEY, key);
    }

    @Override
    public <T extends Serializable> Optional<T> get(String collection, String key) {
        // A missing collection is not created by a read, so that a later ttl store creates it with
        // its expiry.
        if (!db.exists(collection)) {
            return Optional.empty();
        }
        HTreeMap<String, T> map = createOrOpenMap(collection, Optional.empty());
        try {
            return Optional.ofNullable(map.get(key));
        } catch (Exception e) {
            log.warn("Unable to get from collection {} using key {}: {}:{}", collection, key, e.getClass(), e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public <T extends Serializable> Optional<T> remove(String collection, String key) {
        if (!db.exists(collection)) {
            return Optional.empty();
        }
        HTreeMap<String, ?> map = createOrOpenMap(collection, Optional.empty());
        Optional<T> previousVal = Optional.ofNullable((T) map.remove(key));
        db.commit();
        return previousVal;
    }

    @Override
    public void remove(String key) {
        // Unlike the collection overload, this creates the common map if it is absent, so there is
        // no early return.
        HTreeMap<String, ?> map = createOrOpenMap(COMMON_MAP_KEY, Optional.empty());
        map.remove(key);
        db.commit();
    }

    private <T> HTreeMap<String, T> createOrOpenMap(String mapKey, Optional<Long> ttl) {
        DB.HashMapMaker<String, T> mapMaker = db.hashMap(mapKey).keySerializer(Serializer.STRING).valueSerializer(Serializer.JAVA);

        if (ttl.isPresent()) {
            mapMaker = mapMaker.expireAfterCreate(ttl.get(), TimeUnit.MILLISECONDS).expireAfterUpdate(ttl.get(), TimeUnit.MILLISECONDS);
        }

        return mapMaker.createOrOpen();
    }

    @PreDestroy
    public void closeDb() {
        log.info("Removing crash entry from db...");
        // The crash-check key is removed before close, because remove needs the open db and
        // commits.
        remove("gateway_crash_check");
        log.info("Closing db...");
        if (!db.isClosed()) {
            db.close();
        }
        log.info("Db is closed!");
    }

    @Override
    public void close() {
        closeDb();
    }

    @Override
    public boolean isClosed() {
        return db.isClosed();
    }

    @Override
    public void destroy() throws Exception {
        // Spring calls this after the PreDestroy method, so the db is normally already closed and
        // the check skips a second close.
        if (!db.isClosed()) {
            db.close();
        }
    }

    public MapDbDataStore(final DB db) {
        this.db = db;
    }
}
