package com.selvavel.opcua.client.gateway.mappings;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.selvavel.opcua.client.gateway.GatewayApplication;
import com.selvavel.opcua.client.gateway.support.PlatformApi;
import com.selvavel.opcua.client.gateway.support.StandIns;

import java.io.IOException;
import java.nio.file.Files;

import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * A second gateway (a device of its own) against the same stand-ins, with settings the shared one
 * has not: custom actions retried on failure after one second, up to three tries, and the sweep
 * for orphaned value maps every two seconds. All test classes extending this share it.
 */
@SpringBootTest(classes = GatewayApplication.class, properties = {
        "commandline.enabled=false",
        "gateway.identifier=" + SecondGatewayTest.IDENTIFIER,
        "gateway.bootstrap.delay=300",
        "gateway.childrenAddedOrRemoveCheck.interval=1000",
        "gateway.subscriptionUpdate.interval=2000",
        "gateway.operation.autoScanAddressSpace=false",
        "gateway.valueMap.lifeTime=2",
        "gateway.valueMap.orphanDetectionInterval=2",
        "gateway.mappingExecution.http.failureHandling.enabled=true",
        "gateway.mappingExecution.http.failureHandling.retryDelay=1",
        "gateway.mappingExecution.http.failureHandling.maxRetries=3"})
public abstract class SecondGatewayTest {

    public static final String IDENTIFIER = "second-gateway";

    protected static final StandIns standIns = StandIns.get();
    protected static final PlatformApi api = standIns.api;

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) throws IOException {
        api.acceptDeviceRequest(IDENTIFIER);
        String dbDir = Files.createTempDirectory("gateway-db").toString();
        registry.add("C8Y.baseUrl", standIns::baseUrl);
        registry.add("gateway.db.baseDir", () -> dbDir);
    }

    /** A server of this gateway for the device stand-in, connected, its address space scanned. */
    protected static String addScannedServer() {
        ObjectNode config = PlatformApi.json("{\"serverUrl\":\"" + standIns.device.getEndpointUrl() + "\",\"securityMode\":\"NONE\","
                + "\"userIdentityMode\":\"Anonymous\",\"timeout\":30,\"statusCheckInterval\":1,\"targetConnectionState\":\"enabled\"}");
        return DeviceTypes.scanned(DeviceTypes.addConnectedServer(IDENTIFIER, DeviceTypes.scanning(config)));
    }
}
