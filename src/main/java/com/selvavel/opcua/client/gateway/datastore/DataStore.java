package com.selvavel.opcua.client.gateway.datastore;

import java.io.Serializable;
import java.util.Optional;

/**
 * Abstraction around the database.
 */
public interface DataStore {

  /**
   * Given a collection, key and value this method stores the entries in the database
   *
   * @param ttl in milliseconds
   */
  void store(String collection, String key, Serializable value, long ttl);

  /**
   * Given a key and value this method stores the entry in the database
   */
  void store(String key, Serializable value);

  /**
   * Given a key this method will try and fetch any possible match
   */
  <T extends Serializable> Optional<T> get(String key);

  /**
   * Given a collection and a key this method will try and fetch any possible match
   */
  <T extends Serializable> Optional<T> get(String collection, String key);

  /**
   * Removes the value stored under the key in the collection and returns it, if present.
   */
  <T extends Serializable> Optional<T> remove(String collection, String key);

  /**
   * Given a key, remove this item from the database.
   */
  void remove(String key);

  /**
   * Closes down the data store
   */
  void close();

  /**
   * Reports whether close has taken effect. A store with nothing to release may always return
   * false.
   */
  boolean isClosed();
}
