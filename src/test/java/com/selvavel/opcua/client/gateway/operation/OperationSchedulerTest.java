/*
 * One test builds a client configuration with auto scan, a partial scan of ns=2;s=Variables and a
 * six-field cron set to fire about ten seconds ahead. It adds a connected server and polls the
 * platform until two scan operations exist for it, one from the connect and one from the cron.
 * Both must carry the auto description and the node id list, and the first must end successfully.
 */
package com.selvavel.opcua.client.gateway.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import java.time.LocalTime;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The gateway creates its own address-space scan on connect and on the server's rescan cron.
 */
class OperationSchedulerTest extends GatewayTest {

    private static final String DESCRIPTION = "[AUTO] Address space import from node[s] ns=2;s=Variables";

    @Test
    void createsScanOperationsOnConnectAndOnTheCron() {
        // Called only to wait for the gateway's registration; the id is not used.
        gatewayId();
        // Fires once, a few seconds after the connect (then a day later).
        LocalTime fire = LocalTime.now().plusSeconds(10);
        // The cron fields are second, minute and hour: a time of 14:05:50 plus 10 s gives "0 6 14
        // * * *".
        ObjectNode config = clientConfig().put("autoScanAddressSpace", true).put("partialAddressScan", true)
                .put("rescanCron", fire.getSecond() + " " + fire.getMinute() + " " + fire.getHour() + " * * *");
        config.putArray("partialAddressScanNodeIds").add("ns=2;s=Variables");

        String serverId = addConnectedServer(config);

        // Exactly two operations: the one from the connect and the one from the cron.
        List<JsonNode> scans = PlatformApi.await(() -> api.list("/devicecontrol/operations?deviceId=" + serverId
                        + "&fragmentType=c8y_ua_command_ScanAddressSpace", "operations"),
                operations -> operations.size() == 2, TIMEOUT, "two scans of server " + serverId);
        for (JsonNode scan : scans) {
            assertEquals(DESCRIPTION, scan.get("description").asText());
            // nodeIds is compared as its serialised JSON array.
            assertEquals("[\"ns=2;s=Variables\"]", scan.get("c8y_ua_command_ScanAddressSpace").get("nodeIds").toString());
        }
        // Only the first listed scan is awaited to its final status.
        assertEquals("SUCCESSFUL", api.awaitOperation(scans.get(0).get("id").asText(), TIMEOUT).get("status").asText());
    }
}
