/*
 * The test calls QueueMonitoringService.report directly, first with rising sizes and then once
 * more. It watches the alarm whose type ends in the queue name through the REST API.
 */
package com.selvavel.opcua.client.gateway.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.support.GatewayTest;
import com.selvavel.opcua.client.gateway.support.PlatformApi;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * A queue whose reported size rises six times in a row raises the queue growth alarm, which
 * is cleared once the size stops rising.
 */
class QueueMonitoringServiceTest extends GatewayTest {

    @Autowired
    private QueueMonitoringService queueMonitoring;

    @Autowired
    private GatewayManager gatewayManager;

    @Test
    void raisesAlarmWhileQueueKeepsGrowingAndClearsItAfter() {
        String gatewayId = gatewayId();
        // Waits until the gateway reports itself fully initialized before any size is reported.
        PlatformApi.await(() -> gatewayManager.getGatewayDetails().isFullyInitialized(), ready -> ready, TIMEOUT, "the gateway");
        // The alarm type is c8y_ua_GatewayQueueGrowth_ followed by the queue name passed to
        // report.
        String alarms = "/alarm/alarms?source=" + gatewayId + "&type=c8y_ua_GatewayQueueGrowth_TestQueue";

        // Reports strictly increasing sizes, one for each slot of the monitoring window.
        for (int size = 1; size <= QueueMonitoringService.WINDOW_SIZE; size++) {
            queueMonitoring.report("TestQueue", size);
        }
        JsonNode alarm = PlatformApi.await(() -> api.list(alarms, "alarms"), list -> list.size() == 1, TIMEOUT, "the growth alarm").get(0);
        assertEquals("CRITICAL", alarm.get("severity").asText());
        assertEquals("ACTIVE", alarm.get("status").asText());

        // A further report with size 6, after which the test expects the alarm to be cleared.
        queueMonitoring.report("TestQueue", 6);
        // Reads only the first alarm, the one the earlier wait found alone.
        PlatformApi.await(() -> api.list(alarms, "alarms"), list -> list.get(0).get("status").asText().equals("CLEARED"),
                TIMEOUT, "the growth alarm to be cleared");
    }
}
