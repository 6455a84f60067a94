/*
 * Exercises the gateway's device-type commands against one server whose address space is scanned
 * once and shared by every test in the class. The lazily built fixture in applied() posts and
 * applies a single type with two mappings, so tests can contrast the Simulation folder with
 * Variables. Several tests post further types on the same server, so command results can hold more
 * than the fixture's entries and are searched by id. DeviceTypes.disablePosted runs once all tests
 * are done.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypes;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The device-type operations, run on a server whose address space is scanned and to
 * which one device type (matching the Simulation folder only) is applied.
 */
class DeviceTypeOperationsTest extends GatewayTest {

    /**
     * Runs once after the last test of the class and hands the posted types to
     * DeviceTypes.disablePosted.
     */
    @AfterAll
    static void disableDeviceTypes() {
        DeviceTypes.disablePosted();
    }

    /**
     * Shared by all tests and set together in applied(); a null serverId means the fixture has not
     * been built yet.
     */
    private static String serverId;
    private static String deviceTypeId;

    /** The server and its applied device type, made by the first test that asks. */
    private static synchronized void applied() {
        // The null check inside a synchronized method builds the fixture at most once, even under
        // parallel tests. Whichever test runs first pays for the scan and the type application.
        if (serverId == null) {
            // The client config is prepared for scanning before the server is added, and the id
            // passes through DeviceTypes.scanned before use, so matching works on a scanned
            // address space.
            serverId = DeviceTypes.scanned(addConnectedServer(DeviceTypes.scanning(clientConfig())));
            // Two mappings, by browse paths 2:Status and 2:Int32, with subscription type None.
            // Only the Int32 mapping creates c8y_Processed measurements in series t, which the
            // ProcessMappingsForDeviceValues test checks later.
            deviceTypeId = DeviceTypes.post(serverId, "Simulation only", "\"subscriptionType\":{\"type\":\"None\"},"
                    + "\"mappings\":[{\"browsePath\":[\"2:Status\"]},"
                    + "{\"browsePath\":[\"2:Int32\"],\"measurementCreation\":{\"type\":\"c8y_Processed\",\"fragmentName\":\"c8y_Processed\",\"series\":\"t\"}}]");
            DeviceTypes.applied(serverId, deviceTypeId);
        }
    }

    /**
     * Fails the test unless the operation succeeded, then parses its result string as JSON. A
     * parse error becomes an AssertionError carrying the whole operation, so the failing payload
     * is visible.
     */
    private static JsonNode result(JsonNode operation) {
        assertEquals("SUCCESSFUL", operation.get("status").asText(), operation.toString());
        try {
            return PlatformApi.JSON.readTree(operation.at("/c8y_Command/result").asText());
        } catch (Exception e) {
            throw new AssertionError(operation.toString(), e);
        }
    }

    @Test
    void findMatchingDeviceTypesListsTheMatchesAndWarnsItIsDeprecated() {
        applied();
        JsonNode matches = result(runOperation(serverId, "c8y_ua_command_FindMatchingDeviceTypesOperation", Map.of()));

        JsonNode match = null;
        // Other tests may have posted more types on this server, so the loop picks the entry whose
        // deviceTypeId is the fixture's type.
        for (JsonNode m : matches) {
            if (m.get("deviceTypeId").asText().equals(deviceTypeId)) {
                match = m;
            }
        }
        assertEquals(DeviceTypes.NS + "Simulation", match.get("nodeId").asText(), matches.toString());
        // Both fixture mappings, Status and Int32, resolve to target nodes under the matched root,
        // hence exactly 2.
        assertEquals(2, match.get("mappedTargetNodes").size());
        // Running this command also raises a deprecation alarm on the server. The helper waits for
        // at least one such alarm, and the first one returned must have WARNING severity.
        JsonNode alarm = DeviceTypes.awaitAtLeast("/alarm/alarms?type=c8y_deprecated_operation&source=" + serverId, "alarms", 1).get(0);
        assertEquals("WARNING", alarm.get("severity").asText());
    }

    @Test
    void dryRunTellsWhereATypeWouldBeAppliedAndFailsForAnUnknownType() {
        applied();
        // The type is posted disabled, so the dry run must still list its matches while prefixing
        // the text with the disabled notice. Its single 2:Historized mapping is expected to match
        // exactly one root, Simulation.
        String disabled = DeviceTypes.post(serverId, "Dry run", "\"enabled\":false,\"subscriptionType\":{\"type\":\"None\"},"
                + "\"mappings\":[{\"browsePath\":[\"2:Historized\"]}]");

        JsonNode operation = runOperation(serverId, "c8y_ua_command_DryRunDeviceTypeMatching", Map.of("deviceTypeId", disabled));
        assertEquals("SUCCESSFUL", operation.get("status").asText(), operation.toString());
        String text = operation.at("/c8y_Command/result").asText();
        assertTrue(text.startsWith("Device protocol is currently disabled. Device protocol would be applied to the following nodes: "), text);
        assertEquals(DeviceTypes.NS + "Simulation", operation.at("/c8y_Command/matchedNodes/0/nodeId").asText(), operation.toString());
        assertEquals(1, operation.at("/c8y_Command/matchedNodes").size());

        // An id for which no type was posted fails the operation, with the id quoted in the
        // failure reason.
        JsonNode unknown = runOperation(serverId, "c8y_ua_command_DryRunDeviceTypeMatching", Map.of("deviceTypeId", "999999"));
        assertEquals("FAILED", unknown.get("status").asText());
        assertEquals("Device protocol 999999 not found.", unknown.get("failureReason").asText());
    }

    @Test
    void testDeviceTypeMatchingGivesTheReasonOfANonMatch() {
        applied();
        JsonNode matches = result(runOperation(serverId, "c8y_ua_command_TestDeviceTypeMatching",
                Map.of("deviceTypeId", deviceTypeId, "rootNodeId", "ns=2;s=Simulation")));
        assertTrue(matches.get("matches").asBoolean(), matches.toString());

        // Variables lacks the fixture's browse paths. The operation still succeeds, since result()
        // asserts SUCCESSFUL, and reports matches false with a reason text.
        JsonNode nonMatch = result(runOperation(serverId, "c8y_ua_command_TestDeviceTypeMatching",
                Map.of("deviceTypeId", deviceTypeId, "rootNodeId", "ns=2;s=Variables")));
        assertFalse(nonMatch.get("matches").asBoolean());
        assertTrue(nonMatch.get("reason").asText().startsWith("Browse paths do not match"), nonMatch.toString());
    }

    @Test
    void getDeviceTypeApplicationStateTellsPerRootNode() {
        applied();
        // Both candidate roots are passed explicitly. The result maps each root id to whether the
        // type is applied there: true for Simulation and false for Variables.
        JsonNode state = result(runOperation(serverId, "c8y_ua_command_GetDeviceTypeApplicationState",
                Map.of("deviceTypeId", deviceTypeId, "matchingRootNodes", List.of("ns=2;s=Simulation", "ns=2;s=Variables"))));

        assertTrue(state.get("ns=2;s=Simulation").asBoolean(), state.toString());
        assertFalse(state.get("ns=2;s=Variables").asBoolean(), state.toString());
    }

    @Test
    void getDeviceTypeApplicationStateListsARootOnceThoughItIsReadCyclicallyAndSubscribed() {
        applied();
        // This type reads 2:Machine/2:Temperature cyclically at rate 500 and also maps events
        // under 2:Machine, so one root is reached through two kinds of mapping.
        String both = DeviceTypes.post(serverId, "Read and subscribed", "\"subscriptionType\":{\"type\":\"CyclicRead\",\"cyclicReadParameters\":{\"rate\":500}},"
                + "\"mappings\":[{\"browsePath\":[\"2:Machine\",\"2:Temperature\"]}],"
                + "\"uaEventMappings\":[{\"browsePath\":[\"2:Machine\"],\"eventTypeId\":\"ns=2;s=StandInEventType\",\"attributes\":[\"Message\"],"
                + "\"eventCreation\":{\"type\":\"c8y_MachineEvent\",\"text\":\"${0}\"}}]");
        DeviceTypes.applied(serverId, both);

        JsonNode state = result(runOperation(serverId, "c8y_ua_command_GetDeviceTypeApplicationState", Map.of("deviceTypeId", both)));

        // No matchingRootNodes is given here. The root reached by both mappings must appear as one
        // key, not once per mapping kind.
        assertEquals(1, state.size(), state.toString());
        assertTrue(state.elements().next().asBoolean(), state.toString());
    }

    @Test
    void applyAllMappingsAppliesANewType() {
        applied();
        // Posted but not applied directly; the ApplyAllMappings command must apply it. The last
        // line then looks up its source device for the Variables folder.
        String added = DeviceTypes.post(serverId, "Applied at once", "\"subscriptionType\":{\"type\":\"None\"},"
                + "\"mappings\":[{\"browsePath\":[\"2:ReadOnly\"]}]");

        JsonNode operation = runOperation(serverId, "c8y_ua_command_ApplyAllMappingsOperation", Map.of());

        assertEquals("SUCCESSFUL", operation.get("status").asText(), operation.toString());
        assertEquals("OK", operation.at("/c8y_Command/result").asText());
        DeviceTypes.sourceDevice(serverId, added, "Variables");
    }

    @Test
    void processMappingsForDeviceValuesReadsTheMappedNodesOfADevice() {
        applied();
        // The operation targets the device made for the Simulation root, not the server.
        String deviceId = DeviceTypes.sourceDevice(serverId, deviceTypeId, "Simulation");

        JsonNode operation = runOperation(deviceId, "c8y_ua_command_ProcessMappingsForDeviceValues", Map.of());

        // Result and failure reason are joined, so the check holds whichever field carries the
        // read outcome. The text must name the Int32 node with a Good status.
        String text = operation.at("/c8y_Command/result").asText() + operation.path("failureReason").asText();
        assertTrue(text.contains("ns=2;s=Simulation/Int32(Good)"), operation.toString());
        // The Int32 mapping's measurement must reach that device with a positive value in series
        // t.
        JsonNode measurement = DeviceTypes.awaitAtLeast("/measurement/measurements?type=c8y_Processed&source=" + deviceId, "measurements", 1).get(0);
        assertTrue(measurement.at("/c8y_Processed/t/value").asLong() > 0);
        // The same command sent to the server itself is refused with a fixed reason.
        JsonNode onServer = runOperation(serverId, "c8y_ua_command_ProcessMappingsForDeviceValues", Map.of());
        assertEquals("FAILED", onServer.get("status").asText());
        assertEquals("Operation is not allowed for OPC UA Server!", onServer.get("failureReason").asText());
    }
}
