/*
 * Splits incoming device types by whether they use regex matching, hands each group to the
 * matching delegate service, and merges what both return into one set. matches calls the regex
 * delegate before the regular one, skipping any group that is empty and any delegate result that
 * is null or empty. An exception from the first delegate stops the second from running.
 * testMatching routes a single device type the same way. Because of @Primary, Spring injects this
 * bean wherever a DeviceTypeMatchingService is requested without a qualifier.
 */
package com.selvavel.opcua.client.gateway.mappings;

import c8y.ua.data.DeviceTypeMappedNode;
import c8y.ua.data.DeviceTypeMatchingDiagnostic;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.common.model.mapping.DeviceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
@Primary
public class CompositeDeviceTypeMatchingService implements DeviceTypeMatchingService {

    @Autowired
    private RegularDeviceTypeMatchingService regularDeviceTypeMatchingService;

    @Autowired
    private RegexDeviceTypeMatchingService regexDeviceTypeMatchingService;

    @Override
    public Collection<DeviceTypeMappedNode> matches(String serverId, List<DeviceType> deviceTypes, boolean includeInactiveDeviceProtocols)
            throws ServerNotConnectedException, OpcuaClientException {
        // A HashSet, so entries returned by both delegates collapse when they are equal.
        Collection<DeviceTypeMappedNode> result = new HashSet<>();
        List<DeviceType> regexDeviceTypes = new ArrayList<>();
        List<DeviceType> regularDeviceTypes = new ArrayList<>();
        // Each device type lands in exactly one list, decided by isRegexUsed.
        for (DeviceType deviceType : deviceTypes) {
            if (deviceType.isRegexUsed()) {
                regexDeviceTypes.add(deviceType);
            } else {
                regularDeviceTypes.add(deviceType);
            }
        }

        if (!regexDeviceTypes.isEmpty()) {
            Collection<DeviceTypeMappedNode> deviceTypeResult = regexDeviceTypeMatchingService.matches(serverId, regexDeviceTypes, includeInactiveDeviceProtocols);
            if (!CollectionUtils.isEmpty(deviceTypeResult)) {
                result.addAll(deviceTypeResult);
            }
        }
        if (!regularDeviceTypes.isEmpty()) {
            Collection<DeviceTypeMappedNode> deviceTypeResult = regularDeviceTypeMatchingService.matches(serverId, regularDeviceTypes, includeInactiveDeviceProtocols);
            if (!CollectionUtils.isEmpty(deviceTypeResult)) {
                result.addAll(deviceTypeResult);
            }
        }
        return result;
    }

    @Override
    public DeviceTypeMatchingDiagnostic testMatching(String serverId, DeviceType deviceType, String rootNodeId)
            throws OpcuaClientException, ServerNotConnectedException {
        // Nothing is merged here: the diagnostic comes only from the delegate picked by
        // isRegexUsed.
        if (deviceType.isRegexUsed()) {
            return regexDeviceTypeMatchingService.testMatching(serverId, deviceType, rootNodeId);
        } else {
            return regularDeviceTypeMatchingService.testMatching(serverId, deviceType, rootNodeId);
        }
    }
}
