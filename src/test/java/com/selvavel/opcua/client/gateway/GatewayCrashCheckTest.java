package com.selvavel.opcua.client.gateway;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.monitoring.OwnPlatformGatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import org.junit.jupiter.api.Test;

/**
 * J41 (with J07): a start that finds the crash key left by a run that ended with an out-of-memory
 * error raises the crash alarm.
 */
class GatewayCrashCheckTest extends OwnPlatformGatewayTest {

    @Test
    void startAfterCrashRaisesCrashAlarm() {
        String gatewayId = gatewayId();

        JsonNode alarm = PlatformApi.await(() -> api.list("/alarm/alarms?source=" + gatewayId + "&type=c8y_ua_GatewayCrash", "alarms"),
                alarms -> alarms.size() == 1, TIMEOUT, "the crash alarm").get(0);
        assertEquals("MAJOR", alarm.get("severity").asText());
        assertEquals("ACTIVE", alarm.get("status").asText());
    }
}
