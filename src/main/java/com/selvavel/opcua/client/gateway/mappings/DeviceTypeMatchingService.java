package com.selvavel.opcua.client.gateway.mappings;

import c8y.ua.data.DeviceTypeMappedNode;
import c8y.ua.data.DeviceTypeMatchingDiagnostic;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.common.model.mapping.DeviceType;

import java.util.Collection;
import java.util.List;

public interface DeviceTypeMatchingService {
    /**
     * Matches node tree against device type mappings (matching criteria and mapped nodes).
     *
     * @param serverId server ID
     * @param deviceTypes list of device types to match
     * @return
     *  Collection of DeviceTypeMappedNode which are grouped by the most specific devices
     *  identified by the device type mapping.
     */
    default Collection<DeviceTypeMappedNode> matches(String serverId, List<DeviceType> deviceTypes) throws ServerNotConnectedException, OpcuaClientException {
        // Convenience overload that passes false for includeInactiveDeviceProtocols.
        return matches(serverId, deviceTypes, false);
    }

    /**
     * Matches node tree against device type mappings (matching criteria and mapped nodes).
     *
     * @param serverId server ID
     * @param deviceTypes list of device types to match
     * @param includeInactiveDeviceProtocols  include inactive devices too
     * @return
     *  Collection of DeviceTypeMappedNode which are grouped by the most specific devices
     *  identified by the device type mapping.
     */
    Collection<DeviceTypeMappedNode> matches(String serverId, List<DeviceType> deviceTypes, boolean includeInactiveDeviceProtocols) throws ServerNotConnectedException, OpcuaClientException;

    /**
     * Runs matching for one device type from rootNodeId and returns a diagnostic rather than
     * mapped nodes.
     */
    DeviceTypeMatchingDiagnostic testMatching(
        String serverId, DeviceType deviceType, String rootNodeId
    ) throws ServerNotConnectedException, OpcuaClientException;
}
