/*
 * Checks that the historic data upload command stores a node's raw history as binaries that decode
 * back to the same values, whether deflated or not. The test uploads one 40-second window twice,
 * plain and deflated. The helper upload picks the binaries tagged with its operation's id, orders
 * them by batch, checks their metadata, then downloads and decodes them with the gateway's
 * encoding service. Equal arrays from both runs show that compression changes only the stored
 * bytes.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.common.binary.encoding.BinaryEncodingService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A HistoricDataUploadOperation uploads the raw history of a node as c8y_ua_HistoricData
 * binaries, one chunk per batch here, plain or deflated; the decoded chunks give back the values.
 */
class HistoricDataUploadOperationHandlerTest extends GatewayTest {

    private static final String HISTORIZED = "ns=2;s=Simulation/Historized";

    @Autowired
    private BinaryEncodingService binaryEncodingService;

    @Test
    void uploadsHistoryAsChunksPlainAndDeflated() throws Exception {
        String serverId = addConnectedServer(clientConfig());
        // The window ends five seconds in the past so both uploads see the same, already recorded
        // history. The floor of 35 values in 40 seconds allows for a few missing samples.
        Instant to = Instant.now().minusSeconds(5);
        Instant from = to.minusSeconds(40);

        DataValue[] plain = upload(serverId, from, to, false);
        DataValue[] deflated = upload(serverId, from, to, true);

        assertTrue(plain.length >= 35, "values: " + plain.length);
        assertArrayEquals(plain, deflated);
    }

    /** Runs the operation, checks its binaries and returns the values decoded from them. */
    private DataValue[] upload(String serverId, Instant from, Instant to, boolean compress) throws Exception {
        // batchSize 15 with chunkSize 1 makes each batch a single binary with chunk number 1, so
        // at least 35 values give at least three binaries.
        JsonNode operation = runOperation(serverId, "c8y_ua_command_HistoricDataUploadOperation", Map.of("nodeId", HISTORIZED,
                "dateFrom", from.toString(), "dateTo", to.toString(), "batchSize", 15, "chunkSize", 1, "compress", compress));
        assertEquals("SUCCESSFUL", operation.get("status").asText(), operation.toString());
        String operationId = operation.get("id").asText();
        // The list holds binaries from every test, so only those carrying this operation's id are
        // kept. They are sorted by batch number so the decoded values follow history order.
        List<JsonNode> binaries = api.list("/inventory/managedObjects?type=c8y_ua_HistoricData", "managedObjects").stream()
                .filter(b -> operationId.equals(b.path("operationId").asText()))
                .sorted(Comparator.comparingInt(b -> b.get("batch").asInt())).collect(Collectors.toList());
        assertTrue(binaries.size() >= 3, "binaries: " + binaries.size());
        // The result counts batches and chunks, and the two numbers are equal here because each
        // batch yields exactly one chunk.
        assertEquals(binaries.size() + " batch(es) processed, " + binaries.size() + " chunks created",
                operation.get("c8y_Command").get("result").asText());

        List<DataValue> values = new ArrayList<>();
        for (int i = 0; i < binaries.size(); i++) {
            JsonNode binary = binaries.get(i);
            assertEquals(i + 1, binary.get("batch").asInt());
            assertEquals(1, binary.get("chunk").asInt());
            // Only the final batch, at index size-1, is flagged last.
            assertEquals(i == binaries.size() - 1, binary.get("last").asBoolean());
            assertEquals(compress, binary.get("deflated").asBoolean());
            assertEquals(serverId, binary.get("c8y_OpcuaServerId").asText());
            assertEquals(HISTORIZED, binary.get("nodeId").asText());
            assertEquals(from.toString(), binary.get("dateFrom").asText());
            assertEquals(to.toString(), binary.get("dateTo").asText());
            byte[] chunk = Binaries.download(binary.get("id").asText());
            // Each chunk is decoded on its own as a one-element array. The compress flag tells the
            // decoder whether to inflate it first.
            values.addAll(Arrays.asList(binaryEncodingService.decode(new byte[][]{chunk}, compress)));
        }
        return values.toArray(new DataValue[0]);
    }
}
