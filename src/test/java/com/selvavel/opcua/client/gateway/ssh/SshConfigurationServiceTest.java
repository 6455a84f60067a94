/*
 * Drives the gateway's SSH shell commands through the Spring Shell bean qualified sshShell. The
 * service's prompt helper is swapped by reflection for ScriptedHelper, which returns canned
 * answers in order and collects the info and error output. add-server is checked by the server
 * device it creates on the platform, check-dt by the lines it prints for a device type matched to
 * a scanned server, and fill-heap by no memory-filling thread being started. The session helper is
 * put back after each test.
 */
package com.selvavel.opcua.client.gateway.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fonimus.ssh.shell.SshShellHelper;
import com.selvavel.opcua.client.gateway.monitoring.OwnPlatformGatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.shell.Shell;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The shell commands as Spring Shell runs them for an SSH
 * session, with the session's prompts answered by a scripted helper.
 */
class SshConfigurationServiceTest extends OwnPlatformGatewayTest {

    @Autowired
    @Qualifier("sshShell")
    private Shell shell;

    @Autowired
    private SshConfigurationService service;

    @Autowired
    private SshShellHelper sessionHelper;

    @AfterEach
    void restoreHelper() {
        // Without this restore, one test's scripted helper, possibly with its answers used up,
        // would stay in the shared service for the next test.
        ReflectionTestUtils.setField(service, "helper", sessionHelper);
    }

    @Test
    void addServerCreatesServerDeviceFromAnswers() {
        String gatewayId = gatewayId();
        // read and confirm both take from one queue, so the order here must match the order in
        // which add-server prompts. If there is one answer too few, pop throws
        // NoSuchElementException.
        ScriptedHelper helper = answer(standIns.device.getEndpointUrl(), "6", "2", "opcua", "opcua-secret",
                "ns=2;s=Machine, ns=2;s=Variables", "false", "Shell server", "true");

        String result = (String) shell.evaluate(() -> "add-server");

        // If the assertion fails, the message also shows what the command printed, since that is
        // where its error text goes.
        assertTrue(result.startsWith("New server device ID: "), result + helper.printed);
        String serverId = result.substring("New server device ID: ".length());
        // The shell returns the new id before the server has connected. The wait is for
        // c8y_ua_NamespaceTable, the same sign of connection that GatewayTest uses.
        JsonNode server = PlatformApi.await(() -> api.get("/inventory/managedObjects/" + serverId),
                mo -> mo.has("c8y_ua_NamespaceTable"), TIMEOUT, "the new server to connect");
        assertEquals("Shell server", server.get("name").asText());
        assertEquals("c8y_OpcuaServer", server.get("type").asText());
        assertEquals(gatewayId, server.get("deviceParents").get("references").get(0).get("managedObject").get("id").asText());
        JsonNode config = server.get("c8y_ua_ClientConfig");
        assertEquals("BASIC256SHA256_SIGN", config.get("securityMode").asText());
        assertEquals("UserName", config.get("userIdentityMode").asText());
        assertEquals("opcua", config.get("userName").asText());
        assertTrue(config.get("partialAddressScan").asBoolean());
        // The comma-separated answer with two node ids becomes two list entries.
        assertEquals(2, config.get("partialAddressScanNodeIds").size());
    }

    @Test
    void checkDtPrintsMatchingDeviceTypesOfConnectedServers() {
        // The server is added through the platform API; only check-dt goes through the shell. The
        // scan from ns=2;s=Machine gives it a scanned node to report on.
        String serverId = api.addServer(gatewayId(), "Device type server", PlatformApi.json("{\"serverUrl\":\""
                + standIns.device.getEndpointUrl() + "\",\"securityMode\":\"NONE\",\"userIdentityMode\":\"Anonymous\","
                + "\"timeout\":30,\"statusCheckInterval\":1,\"autoReconnect\":true,\"targetConnectionState\":\"enabled\"}"));
        PlatformApi.await(() -> api.get("/inventory/managedObjects/" + serverId), mo -> mo.has("c8y_ua_NamespaceTable"),
                TIMEOUT, "the server to connect");
        JsonNode scan = api.awaitOperation(api.createOperation(serverId, "c8y_ua_command_ScanAddressSpace",
                Map.of("nodeIds", List.of("ns=2;s=Machine"))), TIMEOUT);
        assertEquals("SUCCESSFUL", scan.get("status").asText(), scan.toString());
        // The matchesServerIds constraint names this server, and the type's one mapping uses the
        // browse path 2:Temperature.
        String deviceTypeId = api.post("/inventory/managedObjects", PlatformApi.json("{\"name\":\"Machine\",\"type\":\"c8y_OpcuaDeviceType\","
                + "\"com_selvavel_opcua_common_model_mapping_DeviceType\":{\"name\":\"Machine\",\"enabled\":true,"
                + "\"subscriptionType\":{\"type\":\"None\"},\"applyConstraints\":{\"matchesServerIds\":[\"" + serverId + "\"]},"
                + "\"mappings\":[{\"name\":\"Temperature\",\"browsePath\":[\"2:Temperature\"],"
                + "\"measurementCreation\":{\"type\":\"c8y_Temperature\",\"series\":\"T\",\"unit\":\"C\"}}]}}")).get("id").asText();
        // Nothing is answered; the helper is installed only to capture the printed lines.
        ScriptedHelper helper = answer();

        assertEquals("done!", shell.evaluate(() -> "check-dt"));

        // The header line naming the matched node comes first and is followed by the matching
        // device type id. Output from printError would also end up in this list.
        assertEquals(List.of("===== Mappings for nsu=urn:standin:opcua:device;s=Machine", deviceTypeId), helper.printed);
    }

    @Test
    void fillHeapIsRefusedUnlessEnabled() {
        answer();

        // When fill-heap is not enabled, the command returns null.
        assertNull(shell.evaluate(() -> "fill-heap"));

        // The check looks for a live thread with the name that the command's worker would carry.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Memory Crasher (Debug)")));
    }

    private ScriptedHelper answer(String... answers) {
        ScriptedHelper helper = new ScriptedHelper(answers);
        ReflectionTestUtils.setField(service, "helper", helper);
        return helper;
    }

    /** Answers the prompts in turn and keeps what the command prints for the user. */
    static class ScriptedHelper extends SshShellHelper {
        /**
         * A FIFO queue: pop takes the answers in the order they were given.
         */
        final Deque<String> answers;
        final List<String> printed = new ArrayList<>();

        ScriptedHelper(String... answers) {
            this.answers = new ArrayDeque<>(List.of(answers));
        }

        @Override
        public String read(String message) {
            return answers.pop();
        }

        @Override
        public boolean confirm(String message, String... confirmWords) {
            // Confirm answers are strings too. parseBoolean yields true only for "true", ignoring
            // case, and false for anything else.
            return Boolean.parseBoolean(answers.pop());
        }

        /**
         * Output from print and printSuccess is dropped, so printed holds only info and error
         * lines.
         */
        @Override
        public void print(String message) {
        }

        @Override
        public void printInfo(String message) {
            printed.add(message);
        }

        @Override
        public void printSuccess(String message) {
        }

        @Override
        public void printError(String message) {
            printed.add(message);
        }
    }
}
