/*
 * Stores Serializable values in named MapDB hash maps, one map per collection, with string keys
 * and Java-serialized values, and sends calls that give no collection to a shared map named
 * "common". Every write or remove commits through the wrapper right after it changes the map, so
 * each call stands as its own transaction. Reads and collection removes first check that the
 * collection exists and return empty if it does not. Closing deletes the crash-check entry from
 * the common map first, then closes the database if it is still open.
 */
package com.selvavel.opcua.client.gateway.datastore;

import java.io.Serializable;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import lombok.extern.slf4j.Slf4j;
import org.mapdb.DB;
import org.mapdb.HTreeMap;
import org.mapdb.Serializer;
import org.slf4j.Logger;

@Slf4j
public class MapDbHTreeMapDataStore implements DataStore {

  /**
   * Name of the map used by the key-only store, get and remove overloads.
   */
  private static final String COMMON_MAP_KEY = "common";

  private MapDbWrapper db;

  public MapDbHTreeMapDataStore(final MapDbWrapper db) {
    this.db = db;
  }

  @Override
  public void store(final String collection, final String key, final Serializable value, final long ttl) {
    HTreeMap<String, Object> map = createOrOpenMap(collection, ttl);
    map.put(key, value);
    db.commit();
  }

  @Override
  public void store(final String key, final Serializable value) {
    HTreeMap map = createOrOpenMap(COMMON_MAP_KEY, null);
    map.put(key, value);
    db.commit();
  }

  @Override
  public <T extends Serializable> Optional<T> get(final String key) {
    return get(COMMON_MAP_KEY, key);
  }

  @Override
  public <T extends Serializable> Optional<T> get(final String collection, final String key) {
    // A missing collection is not created by a read, so that a later ttl store creates it with
    // its expiry.
    if (!db.exists(collection)) {
      return Optional.empty();
    }
    HTreeMap map = createOrOpenMap(collection, null);
    try {
      // The cast is unchecked, so a value of another type only fails where the caller uses it. An
      // exception from the lookup itself, such as a stored value that cannot be deserialized, is
      // logged below and reported as empty.
      return Optional.ofNullable((T) map.get(key));
    } catch (final Exception e) {
      getLog().warn("Unable to get from collection {} using key {}: {}:{}", collection, key, e.getClass(), e.getMessage());
      return Optional.empty();
    }
  }

  @Override
  public <T extends Serializable> Optional<T> remove(final String collection, final String key) {
    if (!db.exists(collection)) {
      return Optional.empty();
    }
    HTreeMap map = createOrOpenMap(collection, null);
    // The removed value is captured before the commit, so the caller still receives what was
    // stored even though the entry is gone afterwards.
    Optional<T> previousVal = Optional.ofNullable((T) map.remove(key));
    db.commit();
    return previousVal;
  }

  @Override
  public void remove(final String key) {
    HTreeMap map = createOrOpenMap(COMMON_MAP_KEY, null);
    map.remove(key);
    db.commit();
  }

  @Override
  public boolean isClosed() {
    return db.isClosed();
  }

  @PreDestroy
  @Override
  public void close() {
    log.info("Removing crash entry from db...");
    // Runs while the db is still open, because remove opens the common map and commits.
    remove("gateway_crash_check");
    getLog().info("Closing db...");
    if (!db.isClosed()) {
      db.close();
    }
    getLog().info("Db is closed!");
  }

  private HTreeMap createOrOpenMap(final String mapKey, final Long ttl) {
    DB.HashMapMaker mapMaker = db.hashMap(mapKey)
        .keySerializer(Serializer.STRING)
        .valueSerializer(Serializer.JAVA);

    // A ttl of 5000 makes an entry expire 5 s after it is put and again 5 s after each overwrite.
    // A null ttl leaves the map without expiry.
    if (Objects.nonNull(ttl)) {
      mapMaker = mapMaker.expireAfterCreate(ttl, TimeUnit.MILLISECONDS)
          .expireAfterUpdate(ttl, TimeUnit.MILLISECONDS);
    }

    return mapMaker.createOrOpen();
  }

  private Logger getLog() {
    return log;
  }
}
