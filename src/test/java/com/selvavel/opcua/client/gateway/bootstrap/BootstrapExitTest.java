/*
 * Runs the gateway in a child JVM for each of two bootstrap failures and checks that it exits with
 * status 1. One test stores wrong device credentials in the RocksDB local database before the run
 * and checks afterwards that they were removed. The other ties the gateway's serial external id to
 * a device the test created and runs in thin-edge proxy mode; that device's owner must stay
 * unchanged. withLocalDatabase opens the database only while no child process runs.
 */
package com.selvavel.opcua.client.gateway.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selvavel.opcua.client.gateway.GatewayApplication;
import com.selvavel.opcua.client.gateway.bootstrap.model.DeviceCredentials;
import com.selvavel.opcua.client.gateway.datastore.GatewayLocalDatabase;
import com.selvavel.opcua.client.gateway.datastore.rocksdb.RocksDBGatewayLocalDatabase;
import com.selvavel.opcua.client.gateway.datastore.rocksdb.RocksDBSerializer;
import com.selvavel.opcua.client.gateway.support.PlatformApi;
import com.selvavel.opcua.client.gateway.support.StandIns;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The two ways the bootstrap ends the process (exit status 1): rejected stored credentials
 * (standalone; dropped from the local database first) and a gateway device owned by another user.
 * The gateway runs as a child process here, since it calls System.exit.
 */
class BootstrapExitTest {

    private final StandIns standIns = StandIns.get();
    private final PlatformApi api = standIns.api;

    @Test
    void rejectedStoredCredentialsAreDroppedAndProcessExits() throws Exception {
        String dbDir = Files.createTempDirectory("gateway-db").toString();
        // Credentials that the platform rejects are stored before the gateway starts, so the run
        // finds them in the local database.
        withLocalDatabase(dbDir, db -> db.setCredentials(new DeviceCredentials("t100", "device_stale-gateway", "wrong")));

        assertEquals(1, runGateway("stale-gateway", dbDir, "--C8Y.baseUrl=" + standIns.baseUrl()));

        // The database is reopened after the process has ended, and the rejected credentials must
        // be gone.
        withLocalDatabase(dbDir, db -> assertNull(db.getCredentials()));
    }

    @Test
    void deviceOwnedByAnotherUserEndsProcessInProxyMode() throws Exception {
        // The test creates this device as its own user and then ties it to the gateway's serial,
        // so the gateway finds a device that it does not own.
        String deviceId = api.post("/inventory/managedObjects", PlatformApi.json("{\"name\":\"Taken\",\"c8y_IsDevice\":{}}"))
                .get("id").asText();
        api.post("/identity/globalIds/" + deviceId + "/externalIds",
                PlatformApi.json("{\"type\":\"c8y_Serial\",\"externalId\":\"owned-gateway\"}"));

        // Proxy mode bootstraps from the context refresh: the exit must not wait on that refresh.
        assertEquals(1, runGateway("owned-gateway", Files.createTempDirectory("gateway-db").toString(),
                "--C8Y.baseUrl=" + standIns.baseUrl() + "/c8y", "--gateway.thinEdge.enabled=true",
                "--gateway.thinEdge.useHttpProxy=true", "--gateway.thinEdge.deviceId=" + StandIns.THIN_EDGE_DEVICE_ID));

        // The device keeps its owner, so the gateway exited without taking it over.
        assertEquals("admin", api.get("/inventory/managedObjects/" + deviceId).get("owner").asText());
    }

    /** Runs the gateway as its own process until it ends and returns its exit status. */
    private int runGateway(String identifier, String dbDir, String... settings) throws Exception {
        List<String> command = new ArrayList<>();
        // The child runs on the same java binary and classpath as the test JVM. Its --add- options
        // are copied, so module access the test JVM was given also holds in the child.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(arg -> arg.startsWith("--add-")).collect(Collectors.toList()));
        // TieredStopAtLevel=1 limits the JIT to its first tier, which shortens start-up of the
        // short-lived child.
        command.addAll(List.of("-XX:TieredStopAtLevel=1", "-cp", System.getProperty("java.class.path"), GatewayApplication.class.getName(),
                "--gateway.identifier=" + identifier, "--gateway.db.baseDir=" + dbDir, "--gateway.bootstrap.delay=300"));
        command.addAll(List.of(settings));
        // Output and errors go to gateway.log in the db directory, and the failure message points
        // to that file.
        Process gateway = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(Paths.get(dbDir, "gateway.log").toFile()).start();
        try {
            // The 60 second limit makes a process that never exits fail the test instead of
            // hanging it.
            assertTrue(gateway.waitFor(60, TimeUnit.SECONDS), "the gateway did not end, see " + dbDir + "/gateway.log");
            return gateway.exitValue();
        } finally {
            // Kills the child in every case, including after a timeout.
            gateway.destroyForcibly();
        }
    }

    private static void withLocalDatabase(String dbDir, Consumer<GatewayLocalDatabase> use) {
        // Opens the rocks-db subdirectory of dbDir and closes it in finally, so the child process
        // or a later call can open it.
        GatewayLocalDatabase db = new RocksDBGatewayLocalDatabase(dbDir + "/rocks-db", new RocksDBSerializer());
        try {
            use.accept(db);
        } finally {
            db.close();
        }
    }
}
