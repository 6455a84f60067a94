/*
 * Builds typed ID values by formatting the given arguments into a fixed string pattern for each
 * identity type.
 */
package com.selvavel.opcua.common;

import com.selvavel.model.ID;

public class IdentityUtils {

    public static ID buildAddressSpaceNodeExternalId(String serverMOId, String nodeId) {
        return new ID("c8y_OpcuaNodeId", String.format("sId=%s;%s", serverMOId, nodeId));
    }

    public static ID buildDeviceExternalId(String serverMOId, String deviceTypeId, String nodeId) {
        // Uses the same layout as DeviceExternalId.DEVICE_EXTERNAL_ID, so that class's parser can
        // read the value back.
        return new ID("c8y_OpcuaDevice", String.format("tId:%s;sId=%s;%s", deviceTypeId, serverMOId, nodeId));
    }


    public static ID buildThinEdgeExternalId(String thinEdgeId, String deviceId) {
        return   new ID("c8y_Serial", String.format("%s:device:%s", thinEdgeId, deviceId));
    }
}
