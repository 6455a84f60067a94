/*
 * Checks the read-and-upload command that posts a file node's content as multipart to an arbitrary
 * URI. The success run targets a fresh path on the test platform's sink, whose records show the
 * received headers and parts. The failure run targets an endpoint that rejects the request and
 * expects that status at the end of the failure reason.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.support.GatewayTest;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/**
 * A ReadFileAndUploadOperation reads a FileType node and posts the file as multipart, with
 * the given form fields and authorization header, to an external URI (the stand-in's sink); a
 * refused upload fails the operation.
 */
class ReadAndUploadFileToExternalOperationHandlerTest extends GatewayTest {

    @Test
    void postsTheFileToTheExternalUri() throws Exception {
        String serverId = addConnectedServer(clientConfig());
        // A random path keeps this upload's record apart from those of other tests, so exactly one
        // match is expected.
        String path = "/sink/files-" + UUID.randomUUID();

        JsonNode operation = runOperation(serverId, "c8y_ua_command_ReadFileAndUploadOperation", Map.of("fileNodeId", "ns=2;s=File",
                "externalUri", standIns.baseUrl() + path, "authorizationHeader", "Bearer upload-token", "formData", Map.of("kind", "log")));

        assertEquals("SUCCESSFUL", operation.get("status").asText(), operation.toString());
        List<JsonNode> posts = api.list("/sink-records", "records").stream()
                .filter(r -> path.equals(r.get("path").asText())).collect(Collectors.toList());
        assertEquals(1, posts.size());
        assertEquals("Bearer upload-token", posts.get(0).get("headers").get("Authorization").asText());
        // Parts are keyed by form-field name; toMap would throw if two parts shared a name.
        Map<String, JsonNode> parts = StreamSupport.stream(posts.get(0).get("parts").spliterator(), false)
                .collect(Collectors.toMap(part -> part.get("name").asText(), Function.identity()));
        // The file part must be exactly as large as the device's file on disk.
        assertEquals(Files.size(standIns.device.getDataDir().resolve("device-file.txt")), parts.get("file").get("size").asLong());
        // The form field kind=log arrives as its own part, 3 bytes long, the length of log.
        assertEquals(3, parts.get("kind").get("size").asInt());
    }

    @Test
    void refusedUploadFails() {
        String serverId = addConnectedServer(clientConfig());
        // No authorization header is passed, and the binaries endpoint answers 401, which the
        // failure reason must end with.
        String uri = standIns.baseUrl() + "/inventory/binaries";

        JsonNode operation = runOperation(serverId, "c8y_ua_command_ReadFileAndUploadOperation", Map.of("fileNodeId", "ns=2;s=File",
                "externalUri", uri));

        assertEquals("FAILED", operation.get("status").asText(), operation.toString());
        assertTrue(operation.get("failureReason").asText().endsWith("File upload to " + uri + " failed with status: 401"),
                operation.get("failureReason").asText());
    }
}
