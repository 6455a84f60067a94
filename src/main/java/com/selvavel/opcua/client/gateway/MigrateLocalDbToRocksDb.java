/*
 * Performs a one-time move of gateway state from a ChronicleMap and a DataStore bean into
 * GatewayLocalDatabase, then shuts the application down. Once the bean's properties are set, a
 * task is scheduled five seconds out that copies credentials, encryption keys, scanned servers,
 * alarm cache entries and device type mappings in that order. It then closes the Spring context
 * and ends the JVM with exit code 0. An exception in any step stops the later steps and the exit
 * from running.
 */
package com.selvavel.opcua.client.gateway;

import c8y.ua.data.DeviceTypeMappedNodeCollection;

import com.selvavel.opcua.client.gateway.bootstrap.model.DeviceCredentials;
import com.selvavel.opcua.client.gateway.datastore.DataStore;
import com.selvavel.opcua.client.gateway.datastore.GatewayLocalDatabase;
import com.selvavel.opcua.client.gateway.datastore.model.EncryptionData;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.openhft.chronicle.map.ChronicleMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class MigrateLocalDbToRocksDb implements InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(MigrateLocalDbToRocksDb.class);
	
	@Autowired
	private GatewayLocalDatabase rocks;

	@Autowired
	@Qualifier("deviceTypeMappingStore")
	private ChronicleMap<String, DeviceTypeMappedNodeCollection> deviceTypeMappingStore;

	@Autowired
	@Qualifier("alarmStatusStore")
	private ChronicleMap<CharSequence, Long> alarmStatusStore;

	@Autowired
	@Qualifier("gatewayDataStore")
	private DataStore gatewayDataStore;

	@Autowired
	private ApplicationContext context;

	@Autowired
	private TaskScheduler scheduler;
		
	@Override
	public void afterPropertiesSet() throws Exception {
		log.info("Starting RocksDB migration in 5 seconds...");
		// Scheduling rather than running inline lets afterPropertiesSet return so context startup
		// can finish before the copy starts, 5000 ms from now.
		scheduler.schedule(() -> {

			migrateGatewayCredentials();
			migrateEncryptionKeys();
			migrateAddressSpaceServers();
			migrateAlarmCache();
			migrateDeviceTypeMappings();
			
		log.info("Migration completed.");
		// The context is closed with an exit code generator returning 0, then System.exit(0) ends
		// the JVM itself.
		SpringApplication.exit(context, (ExitCodeGenerator) () -> 0);
		System.exit(0);
		
		}, new Date(System.currentTimeMillis() + 5000L));

	}

	private void migrateDeviceTypeMappings() {
		log.info("Migrating device type mappings: {} mappings to migrate.", deviceTypeMappingStore.size());
		deviceTypeMappingStore.forEach((cs, collection) -> {
			// Each map entry is copied under the same key, one call per mapping.
			rocks.addDeviceTypeMapping(cs, collection);
		});
	}

	private void migrateAlarmCache() {
		log.info("Migrating alarm cache: {} alarms to migrate.", alarmStatusStore.size());
		alarmStatusStore.forEach((cs, l) -> {
			// Both the key and the Long value are written as strings through toString.
			rocks.addAlarmCache(cs.toString(), l.toString());
		});
	}

	private void migrateGatewayCredentials() {
		log.info("Migrating gateway credentials...");
		Optional<DeviceCredentials> credentialsOptional = gatewayDataStore.get("deviceCredentials");
		// An absent entry is logged and skipped, leaving the target without credentials.
		if (credentialsOptional.isPresent()) {
			DeviceCredentials credentials = credentialsOptional.get();
			log.info("Adding gateway credentials {}/{} to RocksDB.", credentials.getTenant(), credentials.getUsername());
			rocks.setCredentials(credentials);
		} else {
			log.info("No gateway credentials to migrate.");
		}
	}

	private void migrateEncryptionKeys() {
		log.info("Migrating encryption keys...");
		Optional<Serializable> salt = gatewayDataStore.get("connectionSalt");
		Optional<Serializable> iv = gatewayDataStore.get("initializationVector");
		Optional<Serializable> secret = gatewayDataStore.get("secret");

		// Missing keys become null, and the casts assume any stored value is a String, otherwise a
		// ClassCastException ends the task.
		String saltStr = (String) salt.orElse(null);
		String ivStr = (String) iv.orElse(null);
		String secretStr = (String) secret.orElse(null);

		log.info("Adding encryption keys to RocksDB.");
		// EncryptionData is written even when all three values are absent.
		rocks.setEncryptionData(new EncryptionData(saltStr, ivStr, secretStr));
	}

	private void migrateAddressSpaceServers() {
		log.info("Migrating address space servers...");
		Optional<Serializable> servers = gatewayDataStore.get("scannedAddressSpaceServers");
		if (servers.isPresent()) {
			String[] serverArray = (String[]) servers.get();
			// Copying into a HashSet drops duplicate server names so each is added once, in no
			// particular order.
			Set<String> serverSet = new HashSet<>(Arrays.asList(serverArray));

			for (String server : serverSet) {
				log.info("Adding server {} to RocksDB scanned servers.", server);
				rocks.addScannedServer(server);
			}
		} else {
			log.info("No address space servers to migrate.");
		}
	}

}
