/*
 * Defines the gateway's persistent stores, all kept under one base directory that defaults to
 * .opcua/data in the user's home. A MapDB file database backs the primary key-value DataStore, a
 * separate DataStore handles address-space files, and two Chronicle maps hold alarm status and
 * device-type mappings in memory-mapped files. Each bean method that touches the directory creates
 * it first, so it is ready whichever bean Spring builds first. Chronicle map sizing comes from
 * string properties parsed at bean creation, so a non-numeric value fails startup with a
 * NumberFormatException.
 */
package com.selvavel.opcua.client.gateway.configuration;

import c8y.ua.data.DeviceTypeMappedNodeCollection;

import com.selvavel.opcua.client.gateway.datastore.AddressSpaceFileDataStore;
import com.selvavel.opcua.client.gateway.datastore.DataStore;
import com.selvavel.opcua.client.gateway.datastore.MapDbHTreeMapDataStore;
import com.selvavel.opcua.client.gateway.datastore.MapDbWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;

import net.openhft.chronicle.map.ChronicleMap;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class DatabaseConfiguration {

    private static final Logger log = LoggerFactory.getLogger(DatabaseConfiguration.class);

    /**
     * Name of the MapDB database file inside databasePath.
     */
    private static final String DB_FILE_NAME = "selvavel-opcua-gateway.db";
    /**
     * Format patterns with one %s placeholder each. They differ only in the -pv4 suffix, so files
     * named from both patterns can sit side by side in the same directory.
     */
    public static final String SERVER_ADDRESS_SPACE_FILE_NAME_W_PROSYS_V3 = "selvavel-opcua-server-%s-address-space.bin";
    public static final String SERVER_ADDRESS_SPACE_FILE_NAME_W_PROSYS_V4 = "selvavel-opcua-server-%s-address-space-pv4.bin";

    @Value("${gateway.db.baseDir:${user.home}/.opcua/data}")
    private String databasePath;

    /**
     * Holds the MapDB handle most recently opened by database().
     */
    private DB db = null;

    /**
     * Alarm store sizing: entries is the expected number of keys, averageKeySize the typical key
     * size in bytes, and maxBloatFactor how far the map may grow past entries. With the defaults
     * it can reach about 100000 × 5.0 = 500000 keys.
     */
    @Value("${gateway.mappingExecution.alarmStatusStore.maxEntries:100000}")
    private String maxEntries;

    @Value("${gateway.mappingExecution.alarmStatusStore.averageKeySize:30}")
    private String averageKeySize;

    @Value("${gateway.mappingExecution.alarmStatusStore.maxBloatFactor:5.0}")
    private String maxBloatFactor;

    private ChronicleMap<CharSequence, Long> alarmStatusStore;

    /**
     * Device-type mapping store sizing. With the defaults it holds 10 entries of values averaging
     * 4194304 bytes (4 MiB) and can grow by a factor of 5.0 to about 50 entries.
     */
    @Value("${gateway.mappingExecution.deviceTypeMappingStore.maxServerMappingsEntries:10}")
    private String maxServerMappingsEntries;
    @Value("${gateway.mappingExecution.deviceTypeMappingStore.averageMappingsKeySize:8}")
    private String averageMappingsKeySize;
    @Value("${gateway.mappingExecution.deviceTypeMappingStore.averageMappingsValueSize:4194304}")
    private String averageMappingsValueSize;
    @Value("${gateway.mappingExecution.deviceTypeMappingStore.maxMappingsBloatFactor:5.0}")
    private String maxMappingsBloatFactor;
    private ChronicleMap<String, DeviceTypeMappedNodeCollection> deviceTypeMappingStore;


    @Value("${gateway.db.addressSpace.legacyCleanup:true}")
    private boolean cleanupLegacyAddressSpaceLocalDb;

    /**
     * Primary MapDbWrapper bean, backed by the file databasePath/selvavel-opcua-gateway.db.
     */
    @Bean
    @Primary
    public MapDbWrapper database() {
        createBaseDirIfNotExist();

        File dbFile = Paths.get(databasePath, DB_FILE_NAME).toFile();
        // fileLockDisable turns off MapDB's file lock. checksumHeaderBypass lets MapDB open a file
        // whose header checksum does not match, as after an unclean shutdown, instead of refusing
        // it.
        db = DBMaker
                .fileDB(dbFile)
                .fileLockDisable()
                .checksumHeaderBypass()
                .make();

        return new MapDbWrapper(db, dbFile);
    }


    /**
     * Called by every bean method that touches databasePath, so bean creation order does not
     * matter. mkdirs also creates any missing parent directories.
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
        // Calls database() through the Spring configuration proxy, so it receives the singleton
        // MapDbWrapper bean rather than opening the file a second time.
        return new MapDbHTreeMapDataStore(database());
    }


    @Bean(name = "addressSpaceFileDataStore")
    public DataStore addressSpaceFileDataStore() {
        createBaseDirIfNotExist();
        return new AddressSpaceFileDataStore(databasePath, cleanupLegacyAddressSpaceLocalDb);
    }

    /**
     * createOrRecoverPersistedTo reuses an existing file and recovers it after an unclean
     * shutdown, so alarm state survives restarts. On IOException the error is logged and bean
     * creation fails.
     */
    @Bean(name = "alarmStatusStore")
    public ChronicleMap<CharSequence, Long> alarmStatusStore() {
        createBaseDirIfNotExist();
        try {
            // The path is joined with a forward slash, which java.io.File also accepts on Windows.
            File persistentFile = new File(databasePath + "/alarmStatus.dat");
            log.info("Alarm store: {}", persistentFile.getAbsoluteFile());

            alarmStatusStore = ChronicleMap
                    .of(CharSequence.class, Long.class)
                    .name("alarmstatus-map")
                    .averageKeySize(Double.parseDouble(averageKeySize))
                    .maxBloatFactor(Double.parseDouble(maxBloatFactor))
                    .entries(Long.parseLong(maxEntries))
                    .createOrRecoverPersistedTo(persistentFile);

            log.info("Created alarm status storage with size {}, off heap usage of {} bytes and current free space of {}%",
                    alarmStatusStore.size(), alarmStatusStore.offHeapMemoryUsed(), alarmStatusStore.percentageFreeSpace());

        } catch (IOException ioe){
            log.error("Cannot initialize alarmStatus database file because of: {}", Arrays.toString(ioe.getStackTrace()));
            throw new IllegalStateException("Cannot initialize alarmStatus database file", ioe);
        }
        return alarmStatusStore;
    }

    /**
     * Same lifecycle as alarmStatusStore: contents persist across restarts, and an IOException
     * leads to a logged error and a failed bean creation.
     */
    @Bean(name = "deviceTypeMappingStore")
    public ChronicleMap<String, DeviceTypeMappedNodeCollection> deviceTypeMappingStore() {
        createBaseDirIfNotExist();

        try {
            File persistentFile = new File(databasePath + "/deviceTypeMapping.dat");
            log.info("Mapping store: {}", persistentFile.getAbsoluteFile());

            // Unlike the alarm store's Long values, these values vary in size, so averageValueSize
            // is given for the map to size its storage.
            deviceTypeMappingStore = ChronicleMap
                    .of(String.class, DeviceTypeMappedNodeCollection.class)
                    .name("deviceType-map")
                    .averageKeySize(Double.parseDouble(averageMappingsKeySize))
                    .averageValueSize(Double.parseDouble(averageMappingsValueSize))
                    .maxBloatFactor(Double.parseDouble(maxMappingsBloatFactor))
                    .entries(Long.parseLong(maxServerMappingsEntries))
                    .createOrRecoverPersistedTo(persistentFile);

            log.info("Created deviceTypeMapping storage with size {}, off heap usage of {} bytes and current free space of {}%",
                    deviceTypeMappingStore.size(), deviceTypeMappingStore.offHeapMemoryUsed(),
                    deviceTypeMappingStore.percentageFreeSpace());

        } catch (IOException ioe){
            log.error("Cannot initialize deviceTypeMapping database file because of: {}", Arrays.toString(ioe.getStackTrace()));
            throw new IllegalStateException("Cannot initialize deviceTypeMapping database file", ioe);
        }
        return deviceTypeMappingStore;
    }

    /**
     * Setters override the injected values, but only beans created after the call see the change,
     * because each bean method reads the fields once when it runs.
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
