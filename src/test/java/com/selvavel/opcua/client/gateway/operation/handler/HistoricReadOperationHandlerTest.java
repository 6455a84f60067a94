/*
 * Checks that the historic read command reads a minute of a node's raw history in batches of 20
 * and publishes each batch as an application event. A PublishedEvents recorder collects those
 * events only while the operation runs, and only events for this server are kept. The test then
 * checks the batch count, the event flags, the value total in the result text and the timestamp
 * order across batches.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.selvavel.opcua.client.gateway.history.model.HistoryValuesReadSuccessfulEvent;
import com.selvavel.opcua.client.gateway.support.GatewayTest;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A HistoricReadOperation reads the raw history of a node over a time range in batches,
 * following continuation points, and hands each batch to the mappings.
 */
class HistoricReadOperationHandlerTest extends GatewayTest {

    private static final String HISTORIZED = "ns=2;s=Simulation/Historized";

    @Autowired
    private ConfigurableApplicationContext context;

    @Test
    void readsHistoryInBatchesAndHandsTheValuesToTheMappings() {
        String serverId = addConnectedServer(clientConfig());
        Instant to = Instant.now();
        Instant from = to.minusSeconds(60);
        JsonNode operation;
        List<HistoryValuesReadSuccessfulEvent> batches;
        // The recorder is registered before the operation starts and closed right after, so it
        // catches batches published from gateway threads during the run.
        try (PublishedEvents<HistoryValuesReadSuccessfulEvent> events = PublishedEvents.record(context, HistoryValuesReadSuccessfulEvent.class)) {
            operation = runOperation(serverId, "c8y_ua_command_HistoricReadOperation",
                    Map.of("nodeId", HISTORIZED, "dateFrom", from.toString(), "dateTo", to.toString(), "batchSize", 20));
            // Filtering by server id leaves out events of the same type published for other
            // servers during the run.
            batches = events.events().stream().filter(e -> serverId.equals(e.getServerId())).collect(Collectors.toList());
        }

        assertEquals("SUCCESSFUL", operation.get("status").asText(), operation.toString());
        // About sixty values in batches of 20 give at least three batches.
        assertTrue(batches.size() >= 3, "batches: " + batches.size());
        assertTrue(batches.stream().allMatch(b -> HISTORIZED.equals(b.getNodeId()) && b.getIsTaggingEnabled()));
        List<DataValue> values = batches.stream().flatMap(b -> Arrays.stream(b.getValues())).collect(Collectors.toList());
        // The result text counts every value handed to the mappings, bad statuses included, so it
        // is compared with the unfiltered total.
        assertEquals(values.size() + " historic read values are processed", operation.get("c8y_Command").get("result").asText());
        // about one value a second (a busy stand-in may store a few with one time); each batch goes
        // on where the previous one stopped
        List<Long> times = values.stream().filter(v -> v.getStatusCode().isGood())
                .map(v -> v.getSourceTimestamp().getTimeInMillis()).collect(Collectors.toList());
        // Only good values are counted here; a floor of 55 allows a few missing samples. The
        // non-decreasing check permits equal timestamps.
        assertTrue(times.size() >= 55, "values: " + times.size());
        for (int i = 1; i < times.size(); i++) {
            assertTrue(times.get(i) >= times.get(i - 1), "not in order at " + i + ": " + times);
        }
    }
}
