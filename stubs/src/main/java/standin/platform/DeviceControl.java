// Stand-in: a stand-in for the IoT platform's server, written for the gateway's calls.
package standin.platform;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Operations with their long poll, and the device bootstrap: new device requests that a person
 * accepts, and the device credentials the bootstrap user then receives.
 */
final class DeviceControl {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final PlatformStandIn platform;
    private final Map<String, Map<String, Object>> operations = new LinkedHashMap<>();
    /** Every create or update of an operation, in order: {seq, deviceId, operationId}. */
    private final List<String[]> changes = new ArrayList<>();
    private long seq;
    private final Map<String, Map<String, Object>> requests = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> credentials = new LinkedHashMap<>();

    DeviceControl(PlatformStandIn platform) {
        this.platform = platform;
    }

    boolean handle(Call c) throws IOException, InterruptedException {
        if (c.is("POST", "devicecontrol", "operations")) {
            Map<String, Object> operation = new LinkedHashMap<>();
            operation.put("id", platform.nextId());
            merge(operation, c.json());
            if (operation.get("deviceId") == null) {
                throw new Call.Failure(400, "badRequest", "deviceId is required");
            }
            operation.put("deviceId", Call.idOf(operation.get("deviceId")));
            operation.put("status", "PENDING");
            operation.put("creationTime", Call.now());
            operations.put((String) operation.get("id"), operation);
            changed(operation);
            c.send(201, render(c, operation));
        } else if (c.is("GET", "devicecontrol", "operations")) {
            // Only deviceId, fragmentType and status filter the list here; the platform also
            // filters operations by parameters such as agentId, dateFrom and dateTo, which this
            // stub ignores.
            String deviceId = c.params.get("deviceId");
            String fragmentType = c.params.get("fragmentType");
            String status = c.params.get("status");
            List<Object> list = operations.values().stream()
                    .filter(o -> deviceId == null || deviceId.equals(o.get("deviceId")))
                    .filter(o -> fragmentType == null || o.get(fragmentType) != null)
                    .filter(o -> status == null || status.equals(o.get("status")))
                    .map(o -> render(c, o)).collect(Collectors.toList());
            c.send(200, c.page("operations", list));
        } else if (c.is("GET", "devicecontrol", "operations", "*")) {
            c.send(200, render(c, find(c.seg(2))));
        } else if (c.is("PUT", "devicecontrol", "operations", "*")) {
            Map<String, Object> operation = find(c.seg(2));
            merge(operation, c.json());
            changed(operation);
            c.send(200, render(c, operation));
        } else if (c.is("GET", "notification", "operations")) {
            // The platform delivers operation notifications over the Bayeux protocol, with
            // handshake, subscribe and connect messages to /notification/operations; this stub
            // answers a plain GET long poll keyed by its own change sequence instead, so only a
            // client written for this form can follow operations here.
            poll(c);
        } else if (c.is("POST", "devicecontrol", "deviceCredentials")) {
            String id = Call.idOf(c.json().get("id"));
            if (id == null) {
                throw new Call.Failure(400, "badRequest", "id is required");
            }
            Map<String, Object> request = requests.computeIfAbsent(id, this::newRequest);
            if (!"ACCEPTED".equals(request.get("status"))) {
                throw Call.notFound("Accepted device request for " + id);
            }
            c.send(201, credentials.computeIfAbsent(id, this::newCredentials));
        } else if (c.is("GET", "devicecontrol", "newDeviceRequests")) {
            c.send(200, c.page("newDeviceRequests", new ArrayList<>(requests.values())));
        } else if (c.is("POST", "devicecontrol", "newDeviceRequests")) {
            String id = Call.idOf(c.json().get("id"));
            if (id == null) {
                throw new Call.Failure(400, "badRequest", "id is required");
            }
            c.send(201, requests.computeIfAbsent(id, this::newRequest));
        } else if (c.is("GET", "devicecontrol", "newDeviceRequests", "*")) {
            c.send(200, findRequest(c.seg(2)));
        } else if (c.is("PUT", "devicecontrol", "newDeviceRequests", "*")) {
            Map<String, Object> request = findRequest(c.seg(2));
            Object status = c.json().get("status");
            if (status != null) {
                request.put("status", String.valueOf(status));
            }
            c.send(200, request);
        } else {
            return false;
        }
        return true;
    }

    /** True when the user name and password are device credentials issued here (tenant may be null). */
    boolean isDevice(String tenant, String user, String password) {
        return credentials.values().stream().anyMatch(cr -> cr.get("username").equals(user)
                && cr.get("password").equals(password) && (tenant == null || cr.get("tenantId").equals(tenant)));
    }

    /**
     * Without `after`: answers the current sequence at once. With it: waits up to `timeout` ms
     * for changes of the device's operations after that sequence, then answers each changed
     * operation once, in order, with the sequence of the last change.
     */
    private void poll(Call c) throws IOException, InterruptedException {
        String deviceId = c.params.get("deviceId");
        if (deviceId == null) {
            throw new Call.Failure(400, "badRequest", "deviceId is required");
        }
        String afterText = c.params.get("after");
        if (afterText == null) {
            c.send(200, Map.of("operations", List.of(), "last", seq));
            return;
        }
        long after;
        try {
            after = Long.parseLong(afterText);
        } catch (NumberFormatException e) {
            throw new Call.Failure(400, "badRequest", "after is not a number: " + afterText);
        }
        long deadline = System.currentTimeMillis() + c.intParam("timeout", 30000);
        long last = after;
        Set<String> ids = new LinkedHashSet<>();
        while (true) {
            for (String[] change : changes) {
                if (Long.parseLong(change[0]) > after && change[1].equals(deviceId)) {
                    ids.add(change[2]);
                    last = Long.parseLong(change[0]);
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (!ids.isEmpty() || left <= 0) {
                break;
            }
            platform.lock.wait(left);
        }
        List<Object> list = ids.stream().filter(operations::containsKey)
                .map(id -> render(c, operations.get(id))).collect(Collectors.toList());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("operations", list);
        result.put("last", last);
        c.send(200, result);
    }

    private void changed(Map<String, Object> operation) {
        seq++;
        changes.add(new String[]{String.valueOf(seq), String.valueOf(operation.get("deviceId")),
                (String) operation.get("id")});
        platform.lock.notifyAll();
    }

    private static void merge(Map<String, Object> operation, Map<String, Object> body) {
        body.forEach((key, value) -> {
            if (key.equals("id") || key.equals("self") || key.equals("creationTime")) {
                return;
            }
            if (value == null) {
                operation.remove(key);
            } else {
                operation.put(key, value);
            }
        });
    }

    private Map<String, Object> find(String id) {
        Map<String, Object> operation = operations.get(id);
        if (operation == null) {
            throw Call.notFound("Operation " + id);
        }
        return operation;
    }

    private Map<String, Object> findRequest(String id) {
        Map<String, Object> request = requests.get(id);
        if (request == null) {
            throw Call.notFound("Device request " + id);
        }
        return request;
    }

    private static Map<String, Object> render(Call c, Map<String, Object> operation) {
        Map<String, Object> copy = new LinkedHashMap<>(operation);
        copy.put("self", c.base + "/devicecontrol/operations/" + operation.get("id"));
        return copy;
    }

    private Map<String, Object> newRequest(String id) {
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("id", id);
        request.put("status", "PENDING_ACCEPTANCE");
        request.put("creationTime", Call.now());
        return request;
    }

    private Map<String, Object> newCredentials(String id) {
        byte[] secret = new byte[12];
        RANDOM.nextBytes(secret);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", id);
        result.put("tenantId", PlatformStandIn.TENANT);
        result.put("username", "device_" + id);
        result.put("password", Base64.getUrlEncoder().withoutPadding().encodeToString(secret));
        return result;
    }
}
