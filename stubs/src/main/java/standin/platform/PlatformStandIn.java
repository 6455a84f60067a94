// Stand-in: a stand-in for the IoT platform's server, written for the gateway's calls.
package standin.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A plain stand-in for the IoT platform's server: an in-memory REST server on localhost that
 * serves what the gateway calls (inventory, identity, measurements, events, alarms, operations
 * with their long poll, device bootstrap, binaries, the system version) plus a recording sink,
 * so that a person can drive the gateway with curl. It checks basic auth against the bootstrap
 * user, the admin user and the device credentials it issued, and Bearer tokens it minted; under
 * /c8y/ a request without credentials runs as the thin-edge device (the local proxy of thin-edge).
 * With mqttServerURL it answers the JWT request over MQTT.
 *
 * <p>Settings (`--key=value` on the command line, or the map given to {@link #start}):
 * port (8111; 0 picks a free one), bootstrapUser (management/devicebootstrap:bootstrap-secret),
 * adminUser (t100/admin:admin), thinEdgeDeviceId (none), mqttServerURL (none).
 */
public final class PlatformStandIn {

    private static final Logger log = LoggerFactory.getLogger(PlatformStandIn.class);

    /** The tenant of the admin's data, the device credentials and the JWTs. */
    static final String TENANT = "t100";

    private static final Set<String> SETTINGS =
            Set.of("port", "bootstrapUser", "adminUser", "thinEdgeDeviceId", "mqttServerURL");

    /** Guards every store; the operation long poll waits on it. */
    final Object lock = new Object();
    final Records measurements = new Records(this, "measurement");
    private final Records events = new Records(this, "event");
    private final Records alarms = new Records(this, "alarm");
    private final Inventory inventory = new Inventory(this);
    private final DeviceControl deviceControl = new DeviceControl(this);
    private final Sink sink = new Sink();
    private final AtomicLong lastId = new AtomicLong(10000);

    private final String[] bootstrapUser;
    private final String[] adminUser;
    private final String thinEdgeDeviceId;
    private JwtResponder jwt;
    private HttpServer server;
    private ExecutorService executor;

    private PlatformStandIn(Map<String, String> settings) {
        this.bootstrapUser = login(settings.getOrDefault("bootstrapUser", "management/devicebootstrap:bootstrap-secret"));
        this.adminUser = login(settings.getOrDefault("adminUser", TENANT + "/admin:admin"));
        this.thinEdgeDeviceId = settings.get("thinEdgeDeviceId");
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new LinkedHashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (!arg.startsWith("--") || eq < 0) {
                System.err.println("Usage: PlatformStandIn [--port=8111] [--bootstrapUser=tenant/user:password]"
                        + " [--adminUser=tenant/user:password] [--thinEdgeDeviceId=id] [--mqttServerURL=tcp://host:port]");
                System.exit(2);
            }
            settings.put(arg.substring(2, eq), arg.substring(eq + 1));
        }
        PlatformStandIn standIn = start(settings);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
    }

    /** Starts a stand-in with the given settings (see the class comment); port 0 picks a free port. */
    public static PlatformStandIn start(Map<String, String> settings) throws IOException, MqttException {
        for (String key : settings.keySet()) {
            if (!SETTINGS.contains(key)) {
                throw new IllegalArgumentException("Unknown setting '" + key + "', known: " + SETTINGS);
            }
        }
        PlatformStandIn standIn = new PlatformStandIn(settings);
        standIn.seedThinEdge();
        String mqttServerUrl = settings.get("mqttServerURL");
        if (mqttServerUrl != null) {
            if (standIn.jwt == null) {
                throw new IllegalArgumentException("mqttServerURL needs thinEdgeDeviceId: the JWT names its user");
            }
            standIn.jwt.connect(mqttServerUrl);
        }
        int port = Integer.parseInt(settings.getOrDefault("port", "8111"));
        standIn.executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "platform-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        // Without it each answer waits for the delayed ACK of the client (about 40 ms).
        System.setProperty("sun.net.httpserver.nodelay", "true");
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        standIn.server.createContext("/", standIn::handle);
        standIn.server.setExecutor(standIn.executor);
        standIn.server.start();
        log.info("Platform stand-in listening on http://localhost:{}", standIn.getPort());
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
        if (jwt != null) {
            jwt.close();
        }
        log.info("Platform stand-in stopped");
    }

    String nextId() {
        return String.valueOf(lastId.incrementAndGet());
    }

    /** The thin-edge device: a managed object owned by device_<id>, with external id c8y_Serial/<id>. */
    private void seedThinEdge() {
        if (thinEdgeDeviceId == null) {
            return;
        }
        jwt = new JwtResponder("device_" + thinEdgeDeviceId);
        Map<String, Object> device = new LinkedHashMap<>();
        device.put("name", thinEdgeDeviceId);
        device.put("type", "thin-edge.io");
        device.put("c8y_IsDevice", new LinkedHashMap<>());
        String id = (String) inventory.create(device, "device_" + thinEdgeDeviceId).get("id");
        inventory.addExternalId("c8y_Serial", thinEdgeDeviceId, id);
        log.info("Thin-edge device {} seeded as managed object {}", thinEdgeDeviceId, id);
    }

    private void handle(HttpExchange exchange) {
        try {
            Call c = new Call(exchange);
            if (sink.handle(c)) {
                return;
            }
            synchronized (lock) {
                // The availability check (GET /inventory) answers without credentials, so that
                // rejected credentials meet their 401 on the gateway's own calls.
                if (!c.is("GET", "inventory")) {
                    authenticate(c);
                }
                if (!(inventory.handle(c) || measurements.handle(c) || events.handle(c) || alarms.handle(c)
                        || deviceControl.handle(c) || option(c))) {
                    throw new Call.Failure(404, "notFound", "No resource " + c.method + " /" + String.join("/", c.path));
                }
            }
            log.debug("{} {} {} -> {}", c.user, c.method, exchange.getRequestURI(), exchange.getResponseCode());
        } catch (Call.Failure f) {
            log.debug("{} {} -> {} {}", exchange.getRequestMethod(), exchange.getRequestURI(), f.status, f.getMessage());
            fail(exchange, f.status, f.kind, f.getMessage());
        } catch (InterruptedException e) {
            log.debug("{} {} ended by stop", exchange.getRequestMethod(), exchange.getRequestURI());
            exchange.close();
        } catch (Exception e) {
            log.warn("{} {} failed", exchange.getRequestMethod(), exchange.getRequestURI(), e);
            fail(exchange, 500, "internalError", String.valueOf(e));
        }
    }

    private static void fail(HttpExchange exchange, int status, String kind, String message) {
        try {
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("error", kind);
            body.put("message", message);
            byte[] bytes = Call.JSON.writeValueAsBytes(body);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (IOException e) {
            log.debug("Could not send the error answer: {}", e.getMessage());
        } finally {
            exchange.close();
        }
    }

    /**
     * Sets the user the request runs as: basic auth as `tenant/user:password` (or `user:password`)
     * for the admin, an issued device credential or the bootstrap user, who may only poll device
     * credentials; a Bearer JWT minted here; or nothing under /c8y/ when a thin-edge device is set.
     */
    private void authenticate(Call c) {
        String header = c.header("Authorization");
        if (header == null) {
            if (c.viaProxy && thinEdgeDeviceId != null) {
                c.user = "device_" + thinEdgeDeviceId;
                return;
            }
            throw unauthorized("Authentication required");
        }
        if (header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            c.user = jwt == null ? null : jwt.verify(header.substring(7));
            if (c.user == null) {
                throw unauthorized("Unknown or expired token");
            }
            return;
        }
        if (!header.regionMatches(true, 0, "Basic ", 0, 6)) {
            throw unauthorized("Unsupported authorization");
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw unauthorized("Bad basic credentials");
        }
        int colon = decoded.indexOf(':');
        String login = colon < 0 ? decoded : decoded.substring(0, colon);
        String password = colon < 0 ? "" : decoded.substring(colon + 1);
        int slash = login.indexOf('/');
        String tenant = slash < 0 ? null : login.substring(0, slash);
        String user = login.substring(slash + 1);
        if (matches(bootstrapUser, tenant, user, password)) {
            if (!c.is("POST", "devicecontrol", "deviceCredentials")) {
                throw unauthorized("The bootstrap user may only poll device credentials");
            }
        } else if (!matches(adminUser, tenant, user, password) && !deviceControl.isDevice(tenant, user, password)) {
            throw unauthorized("Bad credentials");
        }
        c.user = user;
    }

    private static boolean matches(String[] known, String tenant, String user, String password) {
        return (tenant == null || known[0].equals(tenant)) && known[1].equals(user) && known[2].equals(password);
    }

    private static Call.Failure unauthorized(String message) {
        return new Call.Failure(401, "unauthorized", message);
    }

    /** GET /tenant/system/options/system/version: the one option the gateway reads. */
    private boolean option(Call c) throws IOException {
        if (!c.is("GET", "tenant", "system", "options", "*", "*")) {
            return false;
        }
        if (!c.seg(3).equals("system") || !c.seg(4).equals("version")) {
            throw Call.notFound("Option " + c.seg(3) + "/" + c.seg(4));
        }
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("category", "system");
        option.put("key", "version");
        option.put("value", "1.0.0-stand-in");
        c.send(200, option);
        return true;
    }

    /** Splits `tenant/user:password` into its three parts. */
    private static String[] login(String setting) {
        int slash = setting.indexOf('/');
        int colon = setting.indexOf(':', slash + 1);
        if (slash < 0 || colon < 0) {
            throw new IllegalArgumentException("Expected tenant/user:password, got '" + setting + "'");
        }
        return new String[]{setting.substring(0, slash), setting.substring(slash + 1, colon), setting.substring(colon + 1)};
    }
}
