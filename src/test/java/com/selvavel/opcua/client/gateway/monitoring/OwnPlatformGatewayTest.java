/*
 * The shared static state is set up in field order when the class loads: two free ports, a
 * platform process started with this JVM's java binary and class path, and an api client for that
 * process. Before the Spring context starts, the @DynamicPropertySource method waits until the
 * platform answers and accepts the device request for IDENTIFIER. It then points the gateway at
 * that platform, a new database directory, the RMI port and a free SSH port. Subclasses call
 * gatewayId to wait for the registration and pausePlatform to freeze and resume the process.
 */
package com.selvavel.opcua.client.gateway.monitoring;

import com.selvavel.opcua.client.gateway.GatewayApplication;
import com.selvavel.opcua.client.gateway.support.PlatformApi;
import com.selvavel.opcua.client.gateway.support.StandIns;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A second gateway with the SSH shell and JMX over RMI switched on and a small queue capacity,
 * against its own platform stand-in, run as a separate process so that a test can stop it
 * (SIGSTOP) and let it go on (SIGCONT). The OPC UA device stand-in is the shared one.
 */
@SpringBootTest(classes = GatewayApplication.class, properties = {
        "commandline.enabled=false",
        "gateway.identifier=" + OwnPlatformGatewayTest.IDENTIFIER,
        "gateway.bootstrap.delay=300",
        "gateway.childrenAddedOrRemoveCheck.interval=1000",
        "gateway.shortPolling.fixedDelay=2000",
        "gateway.operation.autoScanAddressSpace=false",
        "gateway.repositories.flushInterval=200",
        "gateway.repositories.measurementsThreadpool=2",
        "gateway.repositories.maximumCapacity=" + OwnPlatformGatewayTest.MAXIMUM_CAPACITY,
        "gateway.monitoring.checkQueueSizes=300",
        "ssh.shell.enable=true",
        "spring.jmx.enabled=true"})
public abstract class OwnPlatformGatewayTest {

    // Used both as gateway.identifier and as the c8y_Serial external id that gatewayId looks up.
    public static final String IDENTIFIER = "own-platform-gateway";
    // Kept small so that only a handful of queued measurements overflows the repository.
    public static final int MAXIMUM_CAPACITY = 3;
    public static final Duration TIMEOUT = Duration.ofSeconds(60);

    protected static final StandIns standIns = StandIns.get();
    // Static fields are initialised in textual order, so platformPort must come before platform
    // and api, which read it.
    protected static final int platformPort = freePort();
    protected static final int rmiPort = freePort();
    protected static final Process platform = startPlatform();
    protected static final PlatformApi api = new PlatformApi("http://localhost:" + platformPort);

    // Runs before the gateway context exists, so the platform is already answering when the
    // gateway bootstraps.
    @DynamicPropertySource
    static void ownPlatform(DynamicPropertyRegistry registry) throws IOException {
        PlatformApi.await(() -> {
            try {
                // An IllegalStateException from the request counts as not up yet; any other
                // exception ends the wait.
                return api.get("/inventory").isObject();
            } catch (IllegalStateException notYet) {
                return false;
            }
        }, up -> up, TIMEOUT, "the platform stand-in process");
        // Accepts the gateway's device request on the platform before the gateway starts.
        api.acceptDeviceRequest(IDENTIFIER);
        // A new temporary directory, so the gateway starts without data from earlier runs.
        String dbDir = Files.createTempDirectory("gateway-db").toString();
        registry.add("C8Y.baseUrl", () -> "http://localhost:" + platformPort);
        registry.add("gateway.db.baseDir", () -> dbDir);
        registry.add("jmx.rmi.port", () -> rmiPort);
        // Given as a supplier, so the port is picked when Spring reads the property.
        registry.add("ssh.shell.port", OwnPlatformGatewayTest::freePort);
    }

    protected static String gatewayId() {
        return api.awaitExternalIdOwner("c8y_Serial", IDENTIFIER, TIMEOUT);
    }

    /** Stops (true) or continues (false) the platform stand-in process. */
    protected static void pausePlatform(boolean pause) throws Exception {
        // Runs the system kill command with -STOP or -CONT on the platform's pid; a non-zero exit
        // code is thrown as an error.
        Process kill = new ProcessBuilder("kill", pause ? "-STOP" : "-CONT", String.valueOf(platform.pid())).start();
        if (kill.waitFor() != 0) {
            throw new IllegalStateException("kill failed for the platform stand-in");
        }
    }

    private static Process startPlatform() {
        try {
            // The same java binary and class path make the PlatformStandIn class loadable; its
            // output is merged and discarded.
            Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "standin.platform.PlatformStandIn", "--port=" + platformPort)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Kills the process when the test JVM exits, even if no test cleaned it up.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
            return process;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int freePort() {
        // Port 0 lets the system pick a port that is free at this moment; the socket is closed on
        // return.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
