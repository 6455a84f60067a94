/*
 * Wraps a MapDB DB together with the File it was opened from, and forwards every call unchanged to
 * that DB. It adds no state or checks of its own, so each method behaves and fails exactly as the
 * DB method it calls. The data store here uses only exists, hashMap, commit, isClosed and close.
 */
package com.selvavel.opcua.client.gateway.datastore;

import java.io.File;
import java.util.Map;
import java.util.SortedMap;

import org.mapdb.DB;
import org.mapdb.Serializer;
import org.mapdb.Store;
import org.mapdb.serializer.GroupSerializer;
import org.mapdb.serializer.GroupSerializerObjectArray;

public class MapDbWrapper {

  /**
   * The DB that every method delegates to; it is fixed at construction and never replaced.
   */
  private final DB db;

  /**
   * Kept only so that getDbFile can hand it back; no method here reads or opens it.
   */
  private final File dbFile;

  public MapDbWrapper(DB db, File dbFile) {
    this.db = db;
    this.dbFile = dbFile;
  }

  public File getDbFile() {
    return dbFile;
  }

  public Store getStore() {
    return db.getStore();
  }

  public GroupSerializerObjectArray<Object> getDefaultSerializer() {
    return db.getDefaultSerializer();
  }

  /**
   * Gives direct access to the DB's name catalog, the string map in which MapDB records each named
   * collection and its settings.
   */
  public SortedMap<String, String> nameCatalogLoad() {
    return db.nameCatalogLoad();
  }

  public void nameCatalogSave(SortedMap<String, String> nameCatalog) {
    db.nameCatalogSave(nameCatalog);
  }

  public void nameCatalogPutClass(
      SortedMap<String, String> nameCatalog, String key, Object obj) {
    db.nameCatalogPutClass(nameCatalog, key, obj);
  }

  public <E> E nameCatalogGetClass(SortedMap<String, String> nameCatalog, String key) {
    return db.nameCatalogGetClass(nameCatalog, key);
  }

  public Map<String, String> nameCatalogParamsFor(String name) {
    return db.nameCatalogParamsFor(name);
  }

  /**
   * Commits pending changes across the whole DB, not just one collection, because every map opened
   * through this wrapper shares the one DB.
   */
  public void commit() {
    db.commit();
  }

  public void rollback() {
    db.rollback();
  }

  public boolean isClosed() {
    return db.isClosed();
  }

  public void close() {
    db.close();
  }

  public <E> E get(String name) {
    return db.get(name);
  }

  public String getNameForObject(Object e) {
    return db.getNameForObject(e);
  }

  /**
   * The data store calls this so that reads and removes on an unknown collection do not create a
   * map.
   */
  public boolean exists(String name) {
    return db.exists(name);
  }

  public Iterable<String> getAllNames() {
    return db.getAllNames();
  }

  public Map<String, Object> getAll() {
    return db.getAll();
  }

  /**
   * Returns a builder only: no map exists until the caller finishes it, for example with
   * createOrOpen as the data store does.
   */
  public DB.HashMapMaker<?, ?> hashMap(String name) {
    return db.hashMap(name);
  }

  public <K, V> DB.HashMapMaker<K, V> hashMap(
      String name, Serializer<K> keySerializer, Serializer<V> valueSerializer) {
    return db.hashMap(name, keySerializer, valueSerializer);
  }

  public DB.TreeMapMaker<?, ?> treeMap(String name) {
    return db.treeMap(name);
  }

  public <K, V> DB.TreeMapMaker<K, V> treeMap(
      String name, GroupSerializer<K> keySerializer, GroupSerializer<V> valueSerializer) {
    return db.treeMap(name, keySerializer, valueSerializer);
  }

  public DB.TreeSetMaker<?> treeSet(String name) {
    return db.treeSet(name);
  }

  public <E> DB.TreeSetMaker<E> treeSet(String name, GroupSerializer<E> serializer) {
    return db.treeSet(name, serializer);
  }

  public DB.HashSetMaker<?> hashSet(String name) {
    return db.hashSet(name);
  }

  public <E> DB.HashSetMaker<E> hashSet(String name, Serializer<E> serializer) {
    return db.hashSet(name, serializer);
  }

  public DB.AtomicIntegerMaker atomicInteger(String name) {
    return db.atomicInteger(name);
  }

  /**
   * The overloads that take a value set the initial content used when the variable is first
   * created.
   */
  public DB.AtomicIntegerMaker atomicInteger(String name, int value) {
    return db.atomicInteger(name, value);
  }

  public DB.AtomicLongMaker atomicLong(String name) {
    return db.atomicLong(name);
  }

  public DB.AtomicLongMaker atomicLong(String name, long value) {
    return db.atomicLong(name, value);
  }

  public DB.AtomicBooleanMaker atomicBoolean(String name) {
    return db.atomicBoolean(name);
  }

  public DB.AtomicBooleanMaker atomicBoolean(String name, boolean value) {
    return db.atomicBoolean(name, value);
  }

  public DB.AtomicStringMaker atomicString(String name) {
    return db.atomicString(name);
  }

  public DB.AtomicStringMaker atomicString(String name, String value) {
    return db.atomicString(name, value);
  }

  public DB.AtomicVarMaker<Object> atomicVar(String name) {
    return db.atomicVar(name);
  }

  public <E> DB.AtomicVarMaker<E> atomicVar(String name, Serializer<E> serializer) {
    return db.atomicVar(name, serializer);
  }

  public <E> DB.AtomicVarMaker<E> atomicVar(String name, Serializer<E> serializer, E value) {
    return db.atomicVar(name, serializer, value);
  }

  public <E> DB.IndexTreeListMaker<E> indexTreeList(String name, Serializer<E> serializer) {
    return db.indexTreeList(name, serializer);
  }

  public DB.IndexTreeListMaker<Object> indexTreeList(String name) {
    return db.indexTreeList(name);
  }

  public void checkThreadSafe() {
    db.checkThreadSafe();
  }

  public void defaultSerializerRegisterClass(Class<?> clazz) {
    db.defaultSerializerRegisterClass(clazz);
  }

  public Iterable<String> nameCatalogVerifyGetMessages() {
    return db.nameCatalogVerifyGetMessages();
  }

  /**
   * This method and getShutdownHook only report settings the DB was built with; they change
   * nothing.
   */
  public boolean isThreadSafe() {
    return db.isThreadSafe();
  }

  public ClassLoader getClassLoader() {
    return db.getClassLoader();
  }

  public int getShutdownHook() {
    return db.getShutdownHook();
  }
}
