/*
 * Decides which device types can apply to an OPC UA server and, in diagnostic form, why a single
 * device type does not. Filtering runs as a chain of in-place removals on a working list. The
 * checks are the enabled flag, empty browse paths, allowed server IDs, a fragment on the server's
 * inventory object, and node values read from the server through the client. The diagnose methods
 * run the same filters on a one-element list and return a non-match with a reason at the first
 * filter that empties it, or null when every filter passes. Subclasses supply matches, and
 * retrieveAddressSpace scans the server for node-level checks.
 */
package com.selvavel.opcua.client.gateway.mappings;

import c8y.ua.Node;
import c8y.ua.data.DeviceTypeMappedNode;
import c8y.ua.data.DeviceTypeMatchingDiagnostic;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.OpcuaClient;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.AddressSpaceScanner;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.common.model.mapping.ApplyConstraints;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.google.common.collect.Lists;
import com.galbevo.ua.stack.common.NamespaceTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
abstract class BaseDeviceTypeMatchingService {
    @Autowired
    protected InventoryRepository inventoryRepository;

    @Autowired
    protected ConnectionManager connectionManager;

    @Autowired
    protected AddressSpaceScanner addressSpaceScanner;

    /**
     * Implemented by subclasses, with the constraint helpers below as their building blocks.
     */
    public abstract Collection<DeviceTypeMappedNode> matches(
            String serverId,
            List<DeviceType> deviceTypes,
            boolean includeInactiveDeviceProtocols
    ) throws ServerNotConnectedException, OpcuaClientException;

    protected List<DeviceType> applyServerSpecificConstraints(
            String serverId,
            List<DeviceType> deviceTypes,
            boolean includeInactiveDeviceProtocols,
            OpcuaClient client
    ) {
        // Works on a copy so the removals below never alter the caller's list.
        List<DeviceType> workingDeviceTypes = new ArrayList<>(deviceTypes);
        // Disabled device types are dropped only when inactive protocols are excluded; the later
        // filters run either way.
        if (!includeInactiveDeviceProtocols) {
            removeDeviceTypesThatAreNotEnabled(workingDeviceTypes);
        }
        // The in-memory checks run first, so fewer device types reach the node-value check, which
        // reads from the server.
        removeDeviceTypesThatHaveEmptyMappings(workingDeviceTypes);
        removeDeviceTypesThatDoNotMatchServerId(workingDeviceTypes, serverId);
        removeDeviceTypesThatDoNotMatchServerFragment(workingDeviceTypes, serverId);
        removeDeviceTypesThatDoNotMatchServerNodeValues(client, workingDeviceTypes);
        return workingDeviceTypes;
    }

    protected DeviceTypeMatchingDiagnostic diagnoseServerSpecificConstraints(
            String serverId,
            DeviceType deviceType,
            OpcuaClient client
    ) {
        // Uses a mutable one-element list because each filter removes in place. The list becoming
        // empty shows which constraint failed.
        List<DeviceType> deviceTypesForTesting = Lists.newArrayList(deviceType);
        // Unlike applyServerSpecificConstraints, this path does not check the enabled flag.
        Optional<DeviceType> firstDeviceTypeWithEmptyMapping = removeDeviceTypesThatHaveEmptyMappings(deviceTypesForTesting);
        if (firstDeviceTypeWithEmptyMapping.isPresent()) {
            return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Device type %s has one or more empty mappings. " +
                    "Either: mappings or uaEventMappings must be defined AND browsePath of every mapping entry must not be empty.", deviceType.getId()));
        }
        removeDeviceTypesThatDoNotMatchServerId(deviceTypesForTesting, serverId);
        if (CollectionUtils.isEmpty(deviceTypesForTesting)) {
            return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Does not match server ID constraint, " +
                    "constraints: %s, actual: %s", deviceType.getApplyConstraints().getMatchesServerIds(), serverId));
        }
        removeDeviceTypesThatDoNotMatchServerFragment(deviceTypesForTesting, serverId);
        if (CollectionUtils.isEmpty(deviceTypesForTesting)) {
            return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Does not match server fragment constraint, " +
                    "expected: %s", deviceType.getApplyConstraints().getServerObjectHasFragment()));
        }
        removeDeviceTypesThatDoNotMatchServerNodeValues(client, deviceTypesForTesting);
        if (CollectionUtils.isEmpty(deviceTypesForTesting)) {
            return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Does not match server node values constraint, " +
                    "expected: %s", deviceType.getApplyConstraints().getServerHasNodeWithValues()));
        }
        // Null means every server-level constraint passed.
        return null;
    }

    protected DeviceTypeMatchingDiagnostic diagnoseMatchesNodeIdsConstraints(
            DeviceType deviceType,
            String rootNodeId,
            Node rootNode,
            NamespaceTable namespaceTable
    ) {
        ApplyConstraints applyConstraints = deviceType.getApplyConstraints();
        // A device type without constraints matches any root node.
        if (applyConstraints != null) {
            // The node-ID constraint is checked before the browse-path regex, so its reason is the
            // one reported when both fail.
            if (NodeMatcher.nonMatchNodeIdsConstraint(rootNode.getNodeId(), namespaceTable, applyConstraints.getMatchesNodeIds())) {
                return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Does not match node ids constraint, " +
                        "constraints: %s, actual: %s", applyConstraints.getMatchesNodeIds(), rootNodeId));
            }
            if (BrowsePathsMatcher.nonMatchBrowsePathRegex(rootNode, applyConstraints.getBrowsePathMatchesRegex())) {
                return DeviceTypeMatchingDiagnostic.nonMatch(String.format("Does not match browse path regex constraint, " +
                                "constraints: %s, actual: %s",
                        applyConstraints.getBrowsePathMatchesRegex(), rootNode.getAbsolutePaths()));
            }
        }
        return null;
    }

    protected List<Node> retrieveAddressSpace(String serverId, OpcuaClient client) throws OpcuaClientException {
        long start = System.currentTimeMillis();
        log.info("Retrieving address space for device type matching of server: {}", serverId);
        // The elapsed wall-clock time is logged around the scan, and any OpcuaClientException from
        // the scan propagates to the caller.
        List<Node> addressSpace = addressSpaceScanner.scan(client,serverId, false, true);
        long end = System.currentTimeMillis();
        log.info("Got address space in: {} milliseconds", end-start);
        return addressSpace;
    }

    protected void removeDeviceTypesThatAreNotEnabled(List<DeviceType> deviceTypes) {
        deviceTypes.removeIf(dt -> !dt.isEnabled());
    }

    protected Optional<DeviceType> removeDeviceTypesThatHaveEmptyMappings(List<DeviceType> deviceTypes) {
        // The lambda cannot assign a local variable, so this holder carries the removed device
        // type out. Each removal overwrites it, leaving the last one removed.
        AtomicReference<DeviceType> dtReference = new AtomicReference<>();
        deviceTypes.removeIf(dt -> {
            boolean empty = false;
            if (!CollectionUtils.isEmpty(dt.getMappings())) {
                // Mappings are checked first; event mappings are checked only when no empty browse
                // path was found there.
                empty = BrowsePathsMatcher.emptyBrowsePath(dt.getMappings());
            }
            if (!empty && !CollectionUtils.isEmpty(dt.getUaEventMappings())) {
                empty = BrowsePathsMatcher.emptyBrowsePath(dt.getUaEventMappings());
            }
            if (empty) {
                dtReference.set(dt);
            }
            return empty;
        });
        // Empty when nothing was removed.
        return Optional.ofNullable(dtReference.get());
    }

    protected void removeDeviceTypesThatDoNotMatchServerId(List<DeviceType> deviceTypes, String serverId) {
        // A device type is kept when it has no constraints or no server-ID list, and removed only
        // when a non-empty list lacks this server. Example: the list ["10","12"] with server "11"
        // removes it, while an empty list keeps it.
        deviceTypes.removeIf(dt ->
                Objects.nonNull(dt.getApplyConstraints()) &&
                        !CollectionUtils.isEmpty(dt.getApplyConstraints().getMatchesServerIds()) &&
                        !dt.getApplyConstraints().getMatchesServerIds().contains(serverId));
    }

    protected void removeDeviceTypesThatDoNotMatchServerFragment(List<DeviceType> deviceTypes, String serverId) {
        // The server's inventory object is fetched once and shared by every device type in the
        // list.
        ManagedObjectRepresentation serverMo = inventoryRepository.get(GId.asGId(serverId));
        // A null or empty fragment name imposes no requirement.
        deviceTypes.removeIf(dt ->
                Objects.nonNull(dt.getApplyConstraints()) &&
                        Objects.nonNull(dt.getApplyConstraints().getServerObjectHasFragment()) &&
                        !StringUtils.isEmpty(dt.getApplyConstraints().getServerObjectHasFragment()) &&
                        !serverMo.hasProperty(dt.getApplyConstraints().getServerObjectHasFragment()));
    }

    protected void removeDeviceTypesThatDoNotMatchServerNodeValues(OpcuaClient client, Collection<DeviceType> deviceTypes) {
        // Only a non-null node-values constraint triggers a check, which queries the server
        // through the client once per device type.
        deviceTypes.removeIf(dt -> Objects.nonNull(dt.getApplyConstraints()) &&
                        Objects.nonNull(dt.getApplyConstraints().getServerHasNodeWithValues()) &&
                        !NodeMatcher.matchServerWithNodeValues(client, dt.getApplyConstraints().getServerHasNodeWithValues())
        );
    }

    protected boolean hasCyclicRead(DeviceType deviceType) {
        boolean hasCyclicRead = false;
        // The comparison ignores case, so "cyclicread" counts too.
        if ("CyclicRead".equalsIgnoreCase(deviceType.getSubscriptionType().getType())) {
            hasCyclicRead = true;
        }
        // Overridden subscriptions are consulted only when the main type is not cyclic read, and
        // one cyclic entry among them is enough.
        if (!hasCyclicRead && !CollectionUtils.isEmpty(deviceType.getOverriddenSubscriptions())) {
            hasCyclicRead = deviceType.getOverriddenSubscriptions().stream()
                    .anyMatch(s -> "CyclicRead".equalsIgnoreCase(s.getSubscriptionType().getType()));
        }
        return hasCyclicRead;
    }

    /**
     * Replaces the injected scanner used by retrieveAddressSpace.
     */
    public void setAddressSpaceScanner(AddressSpaceScanner addressSpaceScanner) {
        this.addressSpaceScanner = addressSpaceScanner;
    }
}
