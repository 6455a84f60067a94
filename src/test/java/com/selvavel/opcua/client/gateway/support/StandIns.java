/*
 * Starts, at most once per test JVM, a PlatformStandIn with a PlatformApi aimed at its URL plus an
 * OpcuaDeviceStandIn, and separately a mosquitto broker process, each on a localhost port asked
 * for as 0. get() and mqttBroker() are synchronized static accessors that cache their result in
 * static fields, so all test classes share the same instances. The two accessors are independent,
 * so they can be called in any order.
 */
package com.selvavel.opcua.client.gateway.support;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Stream;

import standin.opcua.OpcuaDeviceStandIn;
import standin.platform.PlatformStandIn;

/**
 * The platform stand-in and the OPC UA device stand-in, started once per test JVM on free
 * localhost ports.
 */
public final class StandIns {

    public static final String THIN_EDGE_DEVICE_ID = "te-device";

    /**
     * Stays null until the first successful get(). Because the constructor throws before the
     * assignment, a failed start is tried again on the next call.
     */
    private static StandIns instance;
    private static String mqttBroker;

    public final PlatformStandIn platform;
    public final OpcuaDeviceStandIn device;
    public final PlatformApi api;

    private StandIns() throws Exception {
        // Port "0" is passed in, and baseUrl() later reads the real port from getPort(). This is
        // why api is built last: it needs that port.
        platform = PlatformStandIn.start(Map.of("port", "0", "thinEdgeDeviceId", THIN_EDGE_DEVICE_ID));
        // A new temporary directory is made for each JVM and passed as the device's dataDir.
        Path uaData = Files.createTempDirectory("ua-stand-in");
        device = OpcuaDeviceStandIn.start(Map.of("port", "0", "dataDir", uaData.toString()));
        api = new PlatformApi(baseUrl());
    }

    public static synchronized StandIns get() {
        if (instance == null) {
            try {
                instance = new StandIns();
            } catch (Exception e) {
                // The wrapping unchecked exception lets tests call get() without declaring
                // Exception.
                throw new IllegalStateException("Stand-ins did not start", e);
            }
        }
        return instance;
    }

    /** A mosquitto broker on a free port, started once and stopped with the test JVM. */
    public static synchronized String mqttBroker() throws IOException {
        if (mqttBroker == null) {
            int port;
            // Binding port 0 makes the OS pick a free port. Try-with-resources closes the socket
            // before mosquitto binds that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // Output is discarded so the broker never blocks on a full pipe.
            Process broker = new ProcessBuilder(mosquittoBinary(), "-p", String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
            // The probe returns true once a TCP connect succeeds, and the identity predicate
            // accepts that true. The field is set only after this returns, so a timeout leaves it
            // null.
            PlatformApi.await(() -> {
                try (Socket socket = new Socket("localhost", port)) {
                    return true;
                } catch (IOException notYet) {
                    return false;
                }
            }, up -> up, Duration.ofSeconds(10), "mosquitto to listen");
            mqttBroker = "tcp://localhost:" + port;
        }
        return mqttBroker;
    }

    /** mosquitto from the PATH, else where Debian's package puts it. */
    private static String mosquittoBinary() {
        // PATH entries are tried in order, with /usr/sbin last. For example, PATH "/a:/b" checks
        // /a/mosquitto, then /b/mosquitto, then /usr/sbin/mosquitto, and the first executable
        // wins.
        return Stream.concat(Stream.of(System.getenv("PATH").split(File.pathSeparator)), Stream.of("/usr/sbin"))
                .map(dir -> Paths.get(dir, "mosquitto"))
                .filter(Files::isExecutable)
                .map(Path::toString)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("mosquitto is not installed"));
    }

    public String baseUrl() {
        return "http://localhost:" + platform.getPort();
    }
}
