/*
 * A thin HTTP client for the platform REST API, which the tests use to set up gateway data and to
 * inspect it. call sends the request and turns a status of 300 or more, an I/O error or an
 * interrupt into an IllegalStateException; the get, post, put, list and identity helpers build on
 * it. await is the polling loop behind every wait: it calls a supplier every 200 ms until a
 * predicate holds or the timeout passes. awaitExternalIdOwner relies on call throwing for a
 * missing id so that it keeps polling.
 */
package com.selvavel.opcua.client.gateway.support;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * What a person does with curl on the platform stand-in, as the admin user: read what the gateway
 * wrote, add servers, create operations.
 */
public class PlatformApi {

    /**
     * One shared mapper both for parsing responses and for serialising request bodies.
     */
    public static final ObjectMapper JSON = new ObjectMapper();

    private final String baseUrl;
    private final String auth;
    private final HttpClient http = HttpClient.newHttpClient();

    public PlatformApi(String baseUrl) {
        this.baseUrl = baseUrl;
        // The Basic authorization header is built once and sent with every request.
        this.auth = "Basic " + Base64.getEncoder().encodeToString("t100/admin:admin".getBytes(StandardCharsets.UTF_8));
    }

    public JsonNode call(String method, String path, Object body) {
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .header("Authorization", auth)
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(30));
            // A String body is sent as it is, so JSON already in text form is not quoted again.
            // Any other object is serialised by Jackson, and null sends no body.
            String text = body == null ? null : body instanceof String ? (String) body : JSON.writeValueAsString(body);
            request.method(method, text == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(text));
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            // Redirects and errors both become exceptions that carry the method, path, status and
            // response body.
            if (response.statusCode() >= 300) {
                throw new IllegalStateException(method + " " + path + " -> " + response.statusCode() + " " + response.body());
            }
            // An empty response body becomes a NullNode instead of a parse failure.
            return response.body().isEmpty() ? JSON.nullNode() : JSON.readTree(response.body());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so the calling thread still sees it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public JsonNode get(String path) {
        return call("GET", path, null);
    }

    public JsonNode post(String path, Object body) {
        return call("POST", path, body);
    }

    public JsonNode put(String path, Object body) {
        return call("PUT", path, body);
    }

    public static String enc(String value) {
        // URLEncoder turns spaces into '+', which suits form data. Replacing '+' with %20 keeps
        // spaces correct in paths and query values, e.g. 'a b' becomes a%20b.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    public static ObjectNode json(String text) {
        try {
            return (ObjectNode) JSON.readTree(text);
        } catch (IOException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /** All elements of a collection resource, e.g. list("/alarm/alarms?source=1", "alarms"). */
    public List<JsonNode> list(String path, String name) {
        List<JsonNode> all = new ArrayList<>();
        get(path + (path.contains("?") ? "&" : "?") + "pageSize=2000").get(name).forEach(all::add);
        return all;
    }

    public void acceptDeviceRequest(String identifier) {
        post("/devicecontrol/newDeviceRequests", json("{\"id\":\"" + identifier + "\"}"));
        // The request is first created and then set to ACCEPTED in a second call.
        put("/devicecontrol/newDeviceRequests/" + enc(identifier), json("{\"status\":\"ACCEPTED\"}"));
    }

    public String externalIdOwner(String type, String value) {
        return get("/identity/externalIds/" + enc(type) + "/" + enc(value)).get("managedObject").get("id").asText();
    }

    /** Waits until the external id exists and returns the id of its managed object. */
    public String awaitExternalIdOwner(String type, String value, Duration timeout) {
        return await(() -> {
            // call throws for a missing external id. Mapping that to null lets await keep polling
            // instead of failing.
            try {
                return externalIdOwner(type, value);
            } catch (IllegalStateException notYet) {
                return null;
            }
        }, id -> id != null, timeout, "the owner of " + type + "/" + value);
    }

    /** Adds an OPC UA server as a child device of the gateway and returns its id. */
    public String addServer(String gatewayId, String name, ObjectNode clientConfig) {
        ObjectNode server = JSON.createObjectNode().put("name", name).put("type", "c8y_OpcuaServer");
        server.set("c8y_ua_ClientConfig", clientConfig);
        // Posting to the gateway's childDevices creates the server and links it under the gateway
        // in one request.
        return post("/inventory/managedObjects/" + gatewayId + "/childDevices", server).get("id").asText();
    }

    /** Creates an operation with the given fragment on the device and returns its id. */
    public String createOperation(String deviceId, String fragment, Object command) {
        ObjectNode operation = JSON.createObjectNode().put("deviceId", deviceId).put("description", fragment);
        // The command is stored under the fragment name itself, e.g. c8y_ua_command_ReadValue
        // holding {nodes: [...]}, and the fragment also becomes the description.
        operation.set(fragment, JSON.valueToTree(command));
        return post("/devicecontrol/operations", operation).get("id").asText();
    }

    /** Waits until the operation is SUCCESSFUL or FAILED and returns it. */
    public JsonNode awaitOperation(String operationId, Duration timeout) {
        return await(() -> get("/devicecontrol/operations/" + operationId),
                op -> op.path("status").asText().matches("SUCCESSFUL|FAILED"), timeout,
                "operation " + operationId + " to end");
    }

    public static <T> T await(Supplier<T> supplier, Predicate<T> done, Duration timeout, String what) {
        // nanoTime is used so that changes to the wall clock do not shorten or lengthen the wait.
        long end = System.nanoTime() + timeout.toNanos();
        T last = null;
        // With a zero or negative timeout the loop never runs, and the error reports last as null.
        while (System.nanoTime() < end) {
            last = supplier.get();
            if (done.test(last)) {
                return last;
            }
            try {
                // A fixed pause of 200 ms between polls.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        // An AssertionError makes a timeout fail the test like any other assertion, and the last
        // value seen is included to explain it.
        throw new AssertionError("Timed out waiting for " + what + ", last: " + last);
    }
}
