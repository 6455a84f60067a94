/*
 * Sets up the gateway's on-disk stores under a single base directory. These are a MapDB file
 * wrapped as the primary data store, an address-space file store, two persisted ChronicleMaps for
 * alarm status and device-type mappings, and a RocksDB-backed local database. Each bean that
 * writes to disk first creates the base directory if it is missing. database() opens the MapDB
 * file and, if it still holds an executedOperations map, rebuilds it without that map through
 * replaceDatabase, which also swaps the shared db field to the new handle. ChronicleMap sizing
 * comes from string properties parsed when each bean is created, so a non-numeric value makes
 * startup fail with a NumberFormatException.
 */
package com.selvavel.opcua.client.gateway.configuration;

import c8y.ua.data.DeviceTypeMappedNodeCollection;

import com.selvavel.opcua.client.gateway.datastore.AddressSpaceFileDataStore;
import com.selvavel.opcua.client.gateway.datastore.DataStore;
import com.selvavel.opcua.client.gateway.datastore.GatewayLocalDatabase;
import com.selvavel.opcua.client.gateway.datastore.MapDbHTreeMapDataStore;
import com.selvavel.opcua.client.gateway.datastore.MapDbWrapper;
import com.selvavel.opcua.client.gateway.datastore.rocksdb.RocksDBGatewayLocalDatabase;
import com.selvavel.opcua.client.gateway.datastore.rocksdb.RocksDBSerializer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import net.openhft.chronicle.map.ChronicleMap;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Configuration of the gateway's local databases and stores
 */
@Configuration
public class DatabaseConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConfiguration.class);
    /**
     * Name of the MapDB file; the .tmp variant is the target that replaceDatabase copies into.
     */
    private static final String DB_FILE_NAME = "selvavel-opcua-gateway.db";
    private static final String TMP_DB_FILE_NAME = DB_FILE_NAME + ".tmp";
    /**
     * Two address-space filename patterns, each with one %s placeholder, that differ only by the
     * -pv4 suffix.
     */
    public static final String SERVER_ADDRESS_SPACE_FILE_NAME_W_PROSYS_V3 = "selvavel-opcua-server-%s-address-space.bin";
    public static final String SERVER_ADDRESS_SPACE_FILE_NAME_W_PROSYS_V4 = "selvavel-opcua-server-%s-address-space-pv4.bin";


    /**
     * By default this resolves to .opcua/data under the user's home directory, and every store
     * file plus the rocks-db directory lives there.
     */
    @Value("${gateway.db.baseDir:${user.home}/.opcua/data}")
    private String databasePath;

    /**
     * Holds the currently open MapDB handle; replaceDatabase reassigns it to the migrated DB.
     */
    private DB db = null;

    /**
     * Kept as strings and parsed in alarmStatusStore(); the defaults size the map for 100000
     * entries with 30-byte average keys and a bloat factor of 5.0.
     */
    @Value("${gateway.mappingExecution.alarmStatusStore.maxEntries:100000}")
    private String maxEntries;

    @Value("${gateway.mappingExecution.alarmStatusStore.averageKeySize:30}")
    private String averageKeySize;

    @Value("${gateway.mappingExecution.alarmStatusStore.maxBloatFactor:5.0}")
    private String maxBloatFactor;

    /**
     * Set by alarmStatusStore() and returned from it.
     */
    private ChronicleMap<CharSequence, Long> alarmStatusStore;

    @Value("${gateway.mappingExecution.deviceTypeMappingStore.maxServerMappingsEntries:10}")
    private String maxServerMappingsEntries;

    @Value("${gateway.mappingExecution.deviceTypeMappingStore.averageMappingsKeySize:8}")
    private String averageMappingsKeySize;

    /**
     * The default 4194304 bytes is 4 MiB per mapping value, with room for 10 entries and 8-byte
     * average keys.
     */
    @Value("${gateway.mappingExecution.deviceTypeMappingStore.averageMappingsValueSize:4194304}")
    private String averageMappingsValueSize;

    @Value("${gateway.mappingExecution.deviceTypeMappingStore.maxMappingsBloatFactor:5.0}")
    private String maxMappingsBloatFactor;

    private ChronicleMap<String, DeviceTypeMappedNodeCollection> deviceTypeMappingStore;

    /**
     * Passed to AddressSpaceFileDataStore as its legacy-cleanup flag.
     */
    @Value("${gateway.db.addressSpace.legacyCleanup:true}")
    private boolean cleanupLegacyAddressSpaceLocalDb;

    @Bean
    @Primary
    public MapDbWrapper database() {
        // Must run first, because MapDB cannot create the file if its parent directory is absent.
        createBaseDirIfNotExist();
        // With the defaults this resolves to .opcua/data/selvavel-opcua-gateway.db under the
        // user's home directory.
        File dbFile = Paths.get(databasePath, DB_FILE_NAME).toFile();
        // Opens the file, or creates it, with MapDB's file lock and header checksum check turned
        // off.
        db = DBMaker
                .fileDB(dbFile)
                .fileLockDisable()
                .checksumHeaderBypass()
                .make();

        MapDbWrapper database = new MapDbWrapper(db, dbFile);
        // An executedOperations map triggers a one-time migration. The rebuilt file no longer
        // contains that map, so later starts return the wrapper directly, and the wrapper made
        // above is dropped in favour of the migrated one.
        if (database.exists("executedOperations")) {
            return replaceDatabase(dbFile);
        }
        return database;
    }

    /**
     * Copies all maps except the executed operations into a new DB file and replaces the old file with it.
     *
     * @param dbFile existing db file
     * @return wrapper around the migrated DB
     */
    @Deprecated
    private MapDbWrapper replaceDatabase(final File dbFile) {
        log.info("Start migrating gateway data from existing DB file.");
        final File tmpDbFile = Paths.get(databasePath, TMP_DB_FILE_NAME).toFile();
        DB tmpDb = DBMaker
                .fileDB(tmpDbFile)
                .fileLockDisable()
                .checksumHeaderBypass()
                .make();
        // Every named entry other than executedOperations is reopened as a hash map in both DBs
        // and copied whole; all such entries are assumed to be hash maps.
        for (String mapName : db.getAll().keySet()) {
            if (!mapName.equals("executedOperations")) {
                log.info("Migrating map {}", mapName);
                Map<Object, Object> newMap = (Map<Object, Object>) tmpDb.hashMap(mapName).createOrOpen();
                Map<Object, Object> oldMap = (Map<Object, Object>) db.hashMap(mapName).createOrOpen();
                newMap.putAll(oldMap);
            }
        }
        // Commits the copy before the old DB is closed and deleted, so the data is on disk in the
        // .tmp file first.
        tmpDb.commit();
        db.close();
        log.info("Removing old file of size {} bytes", dbFile.length());
        // The .tmp file is renamed only when deleting the old file succeeds; if deletion fails,
        // both files stay and the gateway keeps running on the .tmp file.
        if (dbFile.delete()) {
            log.info("Old file has been successfully removed, replacing with new DB file of size {} bytes", tmpDbFile.length());
            tmpDbFile.renameTo(dbFile);
        }
        // The still-open temporary DB becomes the shared handle, so later use of the db field sees
        // the migrated data.
        db = tmpDb;
        log.info("Successfully migrated gateway data.");
        return new MapDbWrapper(db, tmpDbFile);
    }

    /**
     * mkdirs also creates any missing parent directories; an existing directory is left untouched.
     */
    private void createBaseDirIfNotExist() {
        File baseDir = new File(databasePath);
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
    }

    @Bean(name = "gatewayDataStore")
    @Primary
    public DataStore mapDbDataStore() {
        // In a @Configuration class, calling database() returns the singleton bean, so the MapDB
        // file is opened only once.
        return new MapDbHTreeMapDataStore(database());
    }

    @Bean(name = "addressSpaceFileDataStore")
    public DataStore addressSpaceFileDataStore() {
        createBaseDirIfNotExist();
        return new AddressSpaceFileDataStore(databasePath, cleanupLegacyAddressSpaceLocalDb);
    }

    /**
     * Initialize the alarm status store
     */
    @Bean(name = "alarmStatusStore")
    public ChronicleMap<CharSequence, Long> alarmStatusStore() {
        createBaseDirIfNotExist();
        try {
            // Stored as alarmStatus.dat in the base directory. createOrRecoverPersistedTo reuses
            // an existing file, recovering it if needed, or creates a new one.
            File persistentFile = new File(databasePath + "/alarmStatus.dat");
            log.info("Alarm store: {}", persistentFile.getAbsoluteFile());
            log.info("ChronicleMap configuration: averageKeySize: {}, maxBloatFactor: {}, entries: {}", averageKeySize, maxBloatFactor, maxEntries);
            alarmStatusStore = ChronicleMap
                    .of(CharSequence.class, Long.class)
                    .name("alarmstatus-map")
                    .averageKeySize(Double.parseDouble(averageKeySize))
                    .maxBloatFactor(Double.parseDouble(maxBloatFactor))
                    .entries(Long.parseLong(maxEntries))
                    .createOrRecoverPersistedTo(persistentFile);
            // Logs the entry count, off-heap bytes and free-space percentage, which helps judge
            // whether the sizing properties fit.
            log.info("Created alarm status storage with size {}, off heap usage of {} bytes and current free space of {}%", alarmStatusStore.size(), alarmStatusStore.offHeapMemoryUsed(), alarmStatusStore.percentageFreeSpace());
        } catch (IOException ioe) {
            log.error("Cannot initialize alarmStatus database", ioe);
            throw new IllegalStateException("Cannot initialize alarmStatus database", ioe);
        }
        return alarmStatusStore;
    }

    /**
     * Initialize the deviceType mapping store
     */
    @Bean(name = "deviceTypeMappingStore")
    public ChronicleMap<String, DeviceTypeMappedNodeCollection> deviceTypeMappingStore() {
        createBaseDirIfNotExist();
        try {
            // Stored as deviceTypeMapping.dat and built the same way as the alarm store, but with
            // a configured average value size as well.
            File persistentFile = new File(databasePath + "/deviceTypeMapping.dat");
            log.info("Mapping store: {}", persistentFile.getAbsoluteFile());
            log.info("ChronicleMap configuration: averageKeySize: {}, averageValueSize: {}, maxBloatFactor: {}, entries: {}", averageMappingsKeySize, averageMappingsValueSize, maxMappingsBloatFactor, maxServerMappingsEntries);
            deviceTypeMappingStore = ChronicleMap
                    .of(String.class, DeviceTypeMappedNodeCollection.class)
                    .name("deviceType-map")
                    .averageKeySize(Double.parseDouble(averageMappingsKeySize))
                    .averageValueSize(Double.parseDouble(averageMappingsValueSize))
                    .maxBloatFactor(Double.parseDouble(maxMappingsBloatFactor))
                    .entries(Long.parseLong(maxServerMappingsEntries))
                    .createOrRecoverPersistedTo(persistentFile);
            log.info("Created deviceTypeMapping storage with size {}, off heap usage of {} bytes and current free space of {}%", deviceTypeMappingStore.size(), deviceTypeMappingStore.offHeapMemoryUsed(), deviceTypeMappingStore.percentageFreeSpace());
        } catch (IOException ioe) {
            log.error("Cannot initialize deviceTypeMapping database", ioe);
            throw new IllegalStateException("Cannot initialize deviceTypeMapping database", ioe);
        }
        return deviceTypeMappingStore;
    }

    @Bean
    public RocksDBSerializer rocksDBSerializer() {
        return new RocksDBSerializer();
    }

    @Bean
    public GatewayLocalDatabase gatewayLocalDatabase() {
        createBaseDirIfNotExist();
        // The RocksDB data goes in a rocks-db subdirectory; rocksDBSerializer() returns the same
        // singleton serializer bean.
        return new RocksDBGatewayLocalDatabase(databasePath + "/rocks-db", rocksDBSerializer());
    }

    /**
     * These setters overwrite injected values and only affect beans created after they are called,
     * since the bean methods read the fields when they run.
     */
    public void setDatabasePath(String databasePath) {
        this.databasePath = databasePath;
    }

    public String getDatabasePath() {
        return databasePath;
    }

    public void setMaxEntries(String maxEntries) {
        this.maxEntries = maxEntries;
    }

    public void setAverageKeySize(String averageKeySize) {
        this.averageKeySize = averageKeySize;
    }

    public void setMaxBloatFactor(String maxBloatFactor) {
        this.maxBloatFactor = maxBloatFactor;
    }

    public void setMaxServerMappingsEntries(String maxServerMappingsEntries) {
        this.maxServerMappingsEntries = maxServerMappingsEntries;
    }

    public void setAverageMappingsKeySize(String averageMappingsKeySize) {
        this.averageMappingsKeySize = averageMappingsKeySize;
    }

    public void setAverageMappingsValueSize(String averageMappingsValueSize) {
        this.averageMappingsValueSize = averageMappingsValueSize;
    }

    public void setMaxMappingsBloatFactor(String maxMappingsBloatFactor) {
        this.maxMappingsBloatFactor = maxMappingsBloatFactor;
    }
}
