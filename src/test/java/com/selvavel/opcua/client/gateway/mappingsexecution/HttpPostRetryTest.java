/*
 * Sends a custom action to a local sink path while the sink answers 500, and checks the gateway's
 * retry limit. The test waits for a body posted exactly three times and then switches the sink
 * back to 200. It waits until more than two further distinct bodies arrive and then checks that
 * the chosen body still has three tries, so it was dropped rather than sent a fourth time.
 * triesPerBody counts the recorded posts per body for one path.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypes;
import com.selvavel.opcua.client.gateway.mappings.SecondGatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * With failure handling on: a post the endpoint refuses is sent again after the retry delay,
 * up to the maximum number of tries, and then dropped.
 */
class HttpPostRetryTest extends SecondGatewayTest {

    @AfterAll
    static void disableDeviceTypes() {
        DeviceTypes.disablePosted();
    }

    @Test
    void aRefusedPostIsTriedAgainUpToTheMaximum() {
        String serverId = addScannedServer();
        String path = "/sink/retry-" + serverId;
        // Status 500 is set before the type is posted, so even the first posts are refused.
        api.put("/sink-status", Map.of("status", 500));
        try {
            DeviceTypes.post(serverId, "Retried action", "\"subscriptionType\":{\"type\":\"Subscription\",\"subscriptionParameters\":{\"samplingRate\":200}},"
                    + "\"mappings\":[{\"browsePath\":[\"2:Status\"]},{\"browsePath\":[\"2:Int32\"],\"customAction\":{\"endpoint\":\""
                    + standIns.baseUrl() + path + "\",\"headers\":{},\"bodyTemplate\":\"${value}\"}}]");

            // Three is the maxRetries setting of the second gateway; identical bodies are counted
            // as tries of the same value.
            Map<String, Long> tries = PlatformApi.await(() -> triesPerBody(path), counts -> counts.containsValue(3L),
                    DeviceTypes.TIMEOUT, "a body posted three times");
            String body = tries.entrySet().stream().filter(e -> e.getValue() == 3L).findFirst().get().getKey();
            api.put("/sink-status", Map.of("status", 200));
            // Waiting for more than two new distinct bodies lets time pass beyond the chosen
            // body's retries before its count is read again.
            PlatformApi.await(() -> triesPerBody(path).size(), size -> size > tries.size() + 2, DeviceTypes.TIMEOUT, "later posts");
            assertEquals(3L, triesPerBody(path).get(body), "tries of " + body);
        } finally {
            // The sink status is shared with other tests, so it is reset even when an assertion
            // fails.
            api.put("/sink-status", Map.of("status", 200));
        }
    }

    private static Map<String, Long> triesPerBody(String path) {
        List<String> bodies = new ArrayList<>();
        // The sink keeps records for all paths; the path containing the server id keeps this
        // test's posts apart.
        for (JsonNode record : api.get("/sink-records").get("records")) {
            if (record.get("path").asText().equals(path)) {
                bodies.add(record.get("body").asText());
            }
        }
        // Groups by the body itself, e.g. bodies [a, a, a, b] give {a=3, b=1}.
        return bodies.stream().collect(Collectors.groupingBy(b -> b, Collectors.counting()));
    }
}
