package com.selvavel.opcua.client.gateway.support;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import standin.opcua.OpcuaDeviceStandIn;
import standin.platform.PlatformStandIn;

/**
 * The platform stand-in and the OPC UA device stand-in, started once per test JVM on free
 * localhost ports.
 */
public final class StandIns {

    public static final String THIN_EDGE_DEVICE_ID = "te-device";

    private static StandIns instance;

    public final PlatformStandIn platform;
    public final OpcuaDeviceStandIn device;
    public final PlatformApi api;

    private StandIns() throws Exception {
        platform = PlatformStandIn.start(Map.of("port", "0", "thinEdgeDeviceId", THIN_EDGE_DEVICE_ID));
        Path uaData = Files.createTempDirectory("ua-stand-in");
        device = OpcuaDeviceStandIn.start(Map.of("port", "0", "dataDir", uaData.toString()));
        api = new PlatformApi(baseUrl());
    }

    public static synchronized StandIns get() {
        if (instance == null) {
            try {
                instance = new StandIns();
            } catch (Exception e) {
                throw new IllegalStateException("Stand-ins did not start", e);
            }
        }
        return instance;
    }

    public String baseUrl() {
        return "http://localhost:" + platform.getPort();
    }
}
