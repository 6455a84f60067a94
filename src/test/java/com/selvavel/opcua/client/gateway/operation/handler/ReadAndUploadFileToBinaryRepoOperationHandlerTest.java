/*
 * Checks the read-file command. A run with a 64 KiB buffer must store a binary named after the
 * file node, whose bytes equal the device's file on disk, and a run on a missing node must fail.
 * The stored binary is taken as the last one of its type and downloaded through Binaries.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.support.GatewayTest;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A ReadFileOperation reads a FileType node in chunks and uploads the file as a ua-file-type
 * binary named after the node; a file node that does not exist fails the operation.
 */
class ReadAndUploadFileToBinaryRepoOperationHandlerTest extends GatewayTest {

    @Test
    void readsTheFileInChunksIntoABinary() throws Exception {
        String serverId = addConnectedServer(clientConfig());

        JsonNode operation = runOperation(serverId, "c8y_ua_command_ReadFileOperation",
                Map.of("fileNodeId", "ns=2;s=File", "bufferSize", 65536));

        assertEquals("SUCCESSFUL", operation.get("status").asText(), operation.toString());
        assertEquals("Read file completed", operation.get("c8y_Command").get("text").asText());
        List<JsonNode> binaries = api.list("/inventory/managedObjects?type=ua-file-type", "managedObjects");
        // The last listed binary of this type is taken as the one just uploaded, which relies on
        // the list coming back in creation order.
        JsonNode binary = binaries.get(binaries.size() - 1);
        assertEquals("ns=2;s=File", binary.get("name").asText());
        assertArrayEquals(Files.readAllBytes(standIns.device.getDataDir().resolve("device-file.txt")),
                Binaries.download(binary.get("id").asText()));
    }

    @Test
    void fileNodeThatDoesNotExistFails() {
        String serverId = addConnectedServer(clientConfig());

        // No bufferSize is given here, and only the FAILED status is asserted, not the reason.
        JsonNode operation = runOperation(serverId, "c8y_ua_command_ReadFileOperation", Map.of("fileNodeId", "ns=2;s=NoSuchFile"));

        assertEquals("FAILED", operation.get("status").asText(), operation.toString());
    }
}
