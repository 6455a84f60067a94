// Stand-in: a stand-in for an OPC UA device, written for the gateway's calls.
package standin.opcua;

import org.eclipse.milo.opcua.sdk.server.EndpointConfig;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.OpcUaServerConfig;
import org.eclipse.milo.opcua.sdk.server.identity.AnonymousIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.CompositeValidator;
import org.eclipse.milo.opcua.sdk.server.identity.UsernameIdentityValidator;
import org.eclipse.milo.opcua.sdk.server.identity.X509IdentityValidator;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.security.CertificateValidator;
import org.eclipse.milo.opcua.stack.core.security.DefaultApplicationGroup;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.KeyStoreCertificateStore;
import org.eclipse.milo.opcua.stack.core.security.MemoryCertificateQuarantine;
import org.eclipse.milo.opcua.stack.core.security.MemoryTrustListManager;
import org.eclipse.milo.opcua.stack.core.security.RsaSha256CertificateFactory;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DateTime;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.structured.BuildInfo;
import org.eclipse.milo.opcua.stack.core.util.SelfSignedCertificateBuilder;
import org.eclipse.milo.opcua.stack.transport.server.tcp.OpcTcpServerTransport;
import org.eclipse.milo.opcua.stack.transport.server.tcp.OpcTcpServerTransportConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.eclipse.milo.opcua.sdk.server.OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS;
import static org.eclipse.milo.opcua.sdk.server.OpcUaServerConfig.USER_TOKEN_POLICY_USERNAME;
import static org.eclipse.milo.opcua.sdk.server.OpcUaServerConfig.USER_TOKEN_POLICY_X509;

/**
 * A plain stand-in for the OPC UA devices the gateway connects to: an OPC UA server on Eclipse
 * Milo whose one namespace ({@link DeviceNamespace}) holds what the gateway's jobs browse, read,
 * write, call, history-read and subscribe to. It offers the None endpoint and Basic128Rsa15,
 * Basic256 and Basic256Sha256 with Sign and SignAndEncrypt, trusts every client certificate, and
 * takes anonymous, user-name (one user) and X.509 user tokens.
 *
 * <p>Settings (`--key=value` on the command line, or the map given to {@link #start}):
 * port (4840; 0 picks a free one), host (localhost: the bind address and the host name in the
 * endpoint URLs), user (opcua), password (opcua-secret), dataDir (&lt;java.io.tmpdir&gt;/opcua-device-stand-in:
 * the server's key store and a copy of the file the FileType object serves), fileSize (307200 bytes),
 * simulationInterval (1000 ms), eventInterval (5000 ms; 0 turns the periodic events off).
 *
 * <p>The control hooks ({@link #addNode}, {@link #removeNode}, {@link #fireEvent}, {@link #fireAlarm},
 * {@link #setStatus}) do what the methods of the namespace's Control folder do.
 */
public final class OpcuaDeviceStandIn {

    private static final Logger log = LoggerFactory.getLogger(OpcuaDeviceStandIn.class);

    static final String APPLICATION_URI = "urn:standin:opcua:device:server";

    private static final Set<String> SETTINGS = Set.of("port", "host", "user", "password", "dataDir", "fileSize",
            "simulationInterval", "eventInterval");

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final Path dataDir;
    private final int fileSize;
    private final long simulationInterval;
    private final long eventInterval;
    private OpcUaServer server;
    private DeviceNamespace namespace;

    private OpcuaDeviceStandIn(Map<String, String> settings, int port) {
        this.host = settings.getOrDefault("host", "localhost");
        this.port = port;
        this.user = settings.getOrDefault("user", "opcua");
        this.password = settings.getOrDefault("password", "opcua-secret");
        this.dataDir = Paths.get(settings.getOrDefault("dataDir",
                Paths.get(System.getProperty("java.io.tmpdir"), "opcua-device-stand-in").toString()));
        this.fileSize = Integer.parseInt(settings.getOrDefault("fileSize", "307200"));
        this.simulationInterval = Long.parseLong(settings.getOrDefault("simulationInterval", "1000"));
        this.eventInterval = Long.parseLong(settings.getOrDefault("eventInterval", "5000"));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (!arg.startsWith("--") || eq < 0) {
                System.err.println("Usage: OpcuaDeviceStandIn [--port=4840] [--host=localhost] [--user=opcua]"
                        + " [--password=opcua-secret] [--dataDir=dir] [--fileSize=307200]"
                        + " [--simulationInterval=1000] [--eventInterval=5000]");
                System.exit(2);
            }
            settings.put(arg.substring(2, eq), arg.substring(eq + 1));
        }
        // without a logging configuration logback logs at DEBUG, and Milo is chatty at that level
        Logger root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        if (root instanceof ch.qos.logback.classic.Logger) {
            ((ch.qos.logback.classic.Logger) root).setLevel(ch.qos.logback.classic.Level.INFO);
        }
        OpcuaDeviceStandIn standIn = start(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        // Milo's threads are daemons: the main thread keeps the process up until it is killed
        Thread.currentThread().join();
    }

    /** Starts a stand-in with the given settings (see the class comment); port 0 picks a free port. */
    public static OpcuaDeviceStandIn start(Map<String, String> settings) throws Exception {
        for (String key : settings.keySet()) {
            if (!SETTINGS.contains(key)) {
                throw new IllegalArgumentException("Unknown setting '" + key + "', known: " + SETTINGS);
            }
        }
        int port = Integer.parseInt(settings.getOrDefault("port", "4840"));
        if (port == 0) {
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(settings.getOrDefault("host", "localhost")))) {
                port = socket.getLocalPort();
            }
        }
        OpcuaDeviceStandIn standIn = new OpcuaDeviceStandIn(settings, port);
        standIn.startServer();
        return standIn;
    }

    /** Starts the server again on the same port, with a fresh address space (stopping it first if it runs). */
    public synchronized void restart() throws Exception {
        stop();
        startServer();
    }

    public synchronized void stop() {
        if (server == null) {
            return;
        }
        try {
            namespace.shutdown();
            server.shutdown().get();
        } catch (Exception e) {
            log.warn("OPC UA device stand-in did not stop cleanly", e);
        }
        server = null;
        namespace = null;
        log.info("OPC UA device stand-in stopped");
    }

    public String getEndpointUrl() {
        return "opc.tcp://" + host + ":" + port;
    }

    public int getPort() {
        return port;
    }

    /** The data directory; it holds device-file.txt, the content the FileType object serves. */
    public Path getDataDir() {
        return dataDir;
    }

    /** Adds an Int32 variable `ns=2;s=Dynamic/<name>` to the Dynamic folder and fires a model-change event; returns its node id. */
    public String addNode(String name) throws UaException {
        return running().addNode(name);
    }

    /** Removes a variable of the namespace (e.g. `ns=2;s=Dynamic/x`) and its references, and fires a model-change event. */
    public void removeNode(String nodeId) throws UaException {
        running().removeNode(nodeId);
    }

    /** Fires one event of the stand-in's event type from the Machine object. */
    public void fireEvent() throws UaException {
        running().fireEvent();
    }

    /** Moves the Machine's alarm one step (active, acknowledged, inactive, ...) and fires its event. */
    public void fireAlarm() throws UaException {
        running().fireAlarm();
    }

    /** Gives a variable of the namespace the status code until it is set to Good (0) again. */
    public void setStatus(String nodeId, long statusCode) throws UaException {
        running().setStatus(nodeId, statusCode);
    }

    private synchronized DeviceNamespace running() {
        if (namespace == null) {
            throw new IllegalStateException("The OPC UA device stand-in is stopped");
        }
        return namespace;
    }

    private synchronized void startServer() throws Exception {
        Files.createDirectories(dataDir.resolve("pki"));
        KeyStoreCertificateStore store = KeyStoreCertificateStore.createAndInitialize(new KeyStoreCertificateStore.Settings(
                dataDir.resolve("pki").resolve("server.pfx"), "password"::toCharArray, alias -> "password".toCharArray()));
        Set<String> hostNames = new LinkedHashSet<>(List.of(host, "localhost"));
        RsaSha256CertificateFactory certificates = new RsaSha256CertificateFactory() {
            @Override
            protected X509Certificate[] createRsaSha256CertificateChain(KeyPair keyPair) throws Exception {
                SelfSignedCertificateBuilder builder = new SelfSignedCertificateBuilder(keyPair)
                        .setCommonName("OPC UA device stand-in")
                        .setOrganization("stand-in")
                        .setApplicationUri(APPLICATION_URI)
                        .addIpAddress("127.0.0.1");
                hostNames.forEach(builder::addDnsName);
                return new X509Certificate[]{builder.build()};
            }
        };
        // every client certificate is trusted
        DefaultApplicationGroup group = DefaultApplicationGroup.createAndInitialize(new MemoryTrustListManager(), store,
                certificates, new CertificateValidator.InsecureCertificateValidator());
        X509Certificate certificate = group.getCertificateEntries().get(0).certificateChain[0];

        EndpointConfig.Builder base = EndpointConfig.newBuilder()
                .setBindAddress(host)
                .setBindPort(port)
                .setHostname(host)
                .setPath("")
                .setCertificate(certificate)
                .addTokenPolicies(USER_TOKEN_POLICY_ANONYMOUS, USER_TOKEN_POLICY_USERNAME, USER_TOKEN_POLICY_X509);
        Set<EndpointConfig> endpoints = new LinkedHashSet<>();
        endpoints.add(base.copy().setSecurityPolicy(SecurityPolicy.None).setSecurityMode(MessageSecurityMode.None).build());
        for (SecurityPolicy policy : List.of(SecurityPolicy.Basic128Rsa15, SecurityPolicy.Basic256, SecurityPolicy.Basic256Sha256)) {
            endpoints.add(base.copy().setSecurityPolicy(policy).setSecurityMode(MessageSecurityMode.Sign).build());
            endpoints.add(base.copy().setSecurityPolicy(policy).setSecurityMode(MessageSecurityMode.SignAndEncrypt).build());
        }

        OpcUaServerConfig config = OpcUaServerConfig.builder()
                .setApplicationUri(APPLICATION_URI)
                .setApplicationName(LocalizedText.english("OPC UA device stand-in"))
                .setProductUri("urn:standin:opcua")
                .setBuildInfo(new BuildInfo("urn:standin:opcua", "stand-in", "OPC UA device stand-in",
                        OpcUaServer.SDK_VERSION, "1", DateTime.now()))
                .setCertificateManager(new DefaultCertificateManager(new MemoryCertificateQuarantine(), group))
                .setIdentityValidator(new CompositeValidator(
                        AnonymousIdentityValidator.INSTANCE,
                        new UsernameIdentityValidator(c -> user.equals(c.getUsername()) && password.equals(c.getPassword())),
                        new X509IdentityValidator(c -> true)))
                .setEndpoints(endpoints)
                .build();
        OpcTcpServerTransportConfig transport = OpcTcpServerTransportConfig.newBuilder().build();
        server = new OpcUaServer(config, profile -> new OpcTcpServerTransport(transport));
        namespace = new DeviceNamespace(server, dataDir, fileSize, simulationInterval, eventInterval);
        namespace.startup();
        server.startup().get();
        log.info("OPC UA device stand-in listening on {} (user {}, data in {})", getEndpointUrl(), user, dataDir);
    }
}
