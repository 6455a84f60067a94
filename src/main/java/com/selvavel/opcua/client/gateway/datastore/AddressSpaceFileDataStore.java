/*
 * Keeps each server's address space as one Kryo-serialized file per key in a directory, behind the
 * DataStore interface. Every operation maps the key to a file through getFile, and the collection
 * and ttl arguments are ignored. store replaces any existing file, and get reads the file back as
 * an ArrayList. The two-argument remove returns the old value before deleting. When asked at
 * construction, files with the older naming pattern are deleted from the directory.
 */
package com.selvavel.opcua.client.gateway.datastore;

import c8y.ua.Node;

import com.selvavel.opcua.client.gateway.datastore.kryo.KryoContext;
import com.esotericsoftware.kryo.Kryo;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.filefilter.RegexFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddressSpaceFileDataStore implements DataStore {
    private static final Logger log = LoggerFactory.getLogger(AddressSpaceFileDataStore.class);
    private String databasePath;
    private KryoContext kryoContext;

    public AddressSpaceFileDataStore(String databasePath, boolean cleanupLegacyAddressSpaceLocalDb) {
        initializeDbPathAndKryo(databasePath);
        if (cleanupLegacyAddressSpaceLocalDb) removeLegacyFiles();
    }

    private void initializeDbPathAndKryo(String databasePath) {
        this.databasePath = databasePath;
        // ArrayList is registered with Kryo because get reads every file back as that class, so
        // stored values are expected to be lists.
        this.kryoContext = new KryoContext((Kryo kryo) -> {
            kryo.register(ArrayList.class);
        });
    }

    /**
     *  Stores the value against the key; the collection is ignored
     *
     */
    @Override
    public void store(String collection, String key, Serializable value, long ttl) {
        // ttl is not used by the file storage
        store(key, value);
    }

    @Override
    public void store(String key, Serializable value) {
        File file = getFile(key);
        try {
            // The old file is deleted first, so the file that remains holds only the new value.
            if (file.exists()) {
                log.info("Address space file for server {} already exists, removing the file", key);
                remove(key);
            }
            log.info("Storing address space for server {} to the file", key);
            kryoContext.serializeToFile(file, value);
            log.info("Address space for server {} is stored to the file", key);
        } catch (FileNotFoundException e) {
            // A FileNotFoundException is only logged, so the caller is not told that nothing was
            // stored.
            log.error("Address space for server {} cannot be stored to the file", key, e);
        }
    }

    /**
     *  Fetches the value stored against the key
     * @param key server key
     * @return Optional list read from the file, empty if there is no file or it cannot be read
     */
    @Override
    public Optional<List> get(String key) {
        File file = getFile(key);
        try {
            // A missing file and an unreadable one both give an empty Optional, so callers cannot
            // tell them apart.
            if (!file.exists())
                return Optional.empty();
            log.debug("Retrieve address space for server {} from file", key);
            List<Node> deserialized = (List) kryoContext
                    .deserializeFromFile(file, ArrayList.class);
            return Optional.of(deserialized);
        } catch (FileNotFoundException e) {
            log.error("Address space for server {} cannot be restored from the file", key, e);
            return Optional.empty();
        }
    }

    @Override
    public Optional<List> get(String collection, String key) {
        return get(key);
    }

    /**
     * Removes the value stored against the key; the collection is ignored
     * @param collection ignored
     * @param key server key
     * @return Optional previously stored value
     */
    @Override
    public Optional<List> remove(String collection, String key) {
        // The old value is fully deserialized before the file is deleted, so removing costs a read
        // of the whole file.
        Optional<List> previousVal = get(key);
        remove(key);
        return previousVal;
    }

    @Override
    public void remove(String key) {
        File file = getFile(key);
        // The boolean result of delete is ignored, so a missing or undeletable file is still
        // logged as removed.
        file.delete();
        log.debug("Address space file for server {} is removed", key);
    }

    @Override
    public void close(){
        // not needed for the file storage
    }

    /**
     * Checks whether the DB is closed
     * @return always false
     */
    @Override
    public boolean isClosed(){
        // not needed for the file storage
        return false;
    }

    private File getFile(String key) {
        // The -pv4 suffix keeps these names apart from the older pattern that removeLegacyFiles
        // deletes: for key 42 the file is selvavel-opcua-server-42-address-space-pv4.bin.
        String filename = String.format("selvavel-opcua-server-%s-address-space-pv4.bin", key);
        return Paths.get(databasePath, filename).toFile();
    }

    private void removeLegacyFiles() {
        // The key placeholder is filled with the regex \w+, so any key of word characters matches,
        // while current files fail to match because of their -pv4 part.
        final String filenameRegex = String.format("selvavel-opcua-server-%s-address-space.bin", "\\w+");
        final FileFilter fileFilter = new RegexFileFilter(filenameRegex);
        final File fileBase = new File(databasePath);

        try {
            final File[] legacyDbFiles = fileBase.listFiles(fileFilter);
            // listFiles returns null when the path is not a readable directory, and then there is
            // nothing to remove.
            if (Objects.isNull(legacyDbFiles)) return;
            for (File legacyDbFile : legacyDbFiles) {
                log.info("Found legacy server address space local db file. Removing {}", legacyDbFile.getName());
                try {
                    // The result of delete is ignored; only a SecurityException is logged, and the
                    // loop goes on with the next file.
                    legacyDbFile.delete();
                } catch (SecurityException e) {
                    log.error("Removal of the {} file failed.", legacyDbFile.getName(), e);
                }
            }
        } catch (SecurityException e) {
            log.warn("Check for the legacy server address space local db files failed.", e);
        }
    }
}
