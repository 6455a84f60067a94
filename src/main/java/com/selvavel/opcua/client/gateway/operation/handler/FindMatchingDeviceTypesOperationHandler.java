/*
 * Answers a request to find which stored device types match one device's address space. The
 * handler first posts a deprecation warning alarm. It then loads every device type fragment from
 * the inventory across all pages and hands the whole list, with the device id, to the matching
 * service. The matched nodes are turned into JSON and returned as the command result. A lost
 * server connection or a client error during matching becomes a failed result with a readable
 * reason.
 */
package com.selvavel.opcua.client.gateway.operation.handler;

import c8y.Command;
import c8y.ua.command.FindMatchingDeviceTypesOperation;
import c8y.ua.data.DeviceTypeMappedNode;

import com.selvavel.model.event.SelvavelAlarmStatuses;
import com.selvavel.model.event.SelvavelSeverities;
import com.selvavel.model.util.ExtensibilityConverter;
import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.gateway.GatewayManager;
import com.selvavel.opcua.client.gateway.connection.ConnectionManager;
import com.selvavel.opcua.client.gateway.exception.ServerNotConnectedException;
import com.selvavel.opcua.client.gateway.mappings.DeviceTypeMatchingService;
import com.selvavel.opcua.client.gateway.operation.handler.base.HandleInternalResult;
import com.selvavel.opcua.client.gateway.operation.handler.base.UAServerOperationHandler;
import com.selvavel.opcua.client.gateway.subscription.DeviceTypeConverter;
import com.selvavel.opcua.common.model.mapping.DeviceType;
import com.selvavel.opcua.common.repository.InventoryRepository;
import com.selvavel.rest.representation.alarm.AlarmRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.selvavel.sdk.client.alarm.AlarmApi;
import com.selvavel.sdk.client.devicecontrol.DeviceControlApi;
import com.selvavel.sdk.client.inventory.InventoryFilter;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * Deprecated handler that matches every device type stored in the inventory against the device's
 * address space and returns the matches as JSON. Each run also raises a warning alarm on the
 * device.
 */
@Component
@Deprecated
public class FindMatchingDeviceTypesOperationHandler extends UAServerOperationHandler<FindMatchingDeviceTypesOperation> {
    /**
     * Used for the deprecation notice and for the failure paths in handleInternal.
     */
    private static final Logger log = LoggerFactory.getLogger(FindMatchingDeviceTypesOperationHandler.class);

    /**
     * The same text goes to the log and into the alarm, so both read the same.
     */
    private static final String DEPRECATION_WARNING = "The FindMatchingDeviceTypesOperation is deprecated and will be removed in future versions. Please use the officially supported TestDeviceTypeMatching and DryRunDeviceTypeMatching operations";

    /**
     * Source of the device type managed objects read on every call.
     */
    private final InventoryRepository inventoryRepository;
    /**
     * Does the matching itself; this handler only gathers the inputs and formats the output.
     */
    private final DeviceTypeMatchingService deviceTypeMatchingService;
    /**
     * Used only by warnAboutDeprecation to post the warning alarm.
     */
    private final AlarmApi alarmApi;

    @Autowired
    public FindMatchingDeviceTypesOperationHandler(GatewayManager gatewayManager,
                                                   ConnectionManager connectionManager,
                                                   ThreadPoolTaskExecutor executor,
                                                   DeviceControlApi deviceControlApi,
                                                   InventoryRepository inventoryRepository,
                                                   DeviceTypeMatchingService deviceTypeMatchingService,
                                                   AlarmApi alarmApi) {
        // The operation class is handed to the base handler together with the shared gateway,
        // connection and device control dependencies.
        super(gatewayManager, connectionManager, FindMatchingDeviceTypesOperation.class, deviceControlApi);
        this.inventoryRepository = inventoryRepository;
        this.deviceTypeMatchingService = deviceTypeMatchingService;
        this.alarmApi = alarmApi;
    }

    /**
     * Reads with a page size of 1000 and walks all pages. Managed objects without the DeviceType
     * fragment are dropped before conversion.
     */
    private List<DeviceType> getAllDeviceTypes() {
        // The type filter narrows the query on the inventory side, while the fragment check below
        // is applied locally to each object returned.
        InventoryFilter deviceTypeFilter = new InventoryFilter().byType("c8y_OpcuaDeviceType");
        return StreamSupport.stream(inventoryRepository.getManagedObjectsByFilter(deviceTypeFilter).get(1000)
                .allPages().spliterator(), false)
                .filter(mo -> mo.hasProperty(ExtensibilityConverter.classToStringRepresentation(DeviceType.class)))
                .map(this::toDeviceType)
                .collect(Collectors.toList());
    }

    /**
     * The returned fragment carries the managed object's id, so a match can be tied back to its
     * inventory entry.
     */
    private DeviceType toDeviceType(ManagedObjectRepresentation managedObject) {
        final DeviceType deviceType = managedObject.get(DeviceType.class);
        if (!Objects.isNull(deviceType)) {
            // The inventory id is copied into the fragment because the stored fragment has no id
            // of its own.
            deviceType.setId(managedObject.getId().getValue());
        }
        // Unescaping happens here, after the read, so the matching service sees the plain strings
        // rather than the escaped form.
        DeviceTypeConverter.unEscapeHtml(deviceType);
        return deviceType;
    }

    /**
     * Returns a successful result holding the JSON of the matched nodes, or a failed result for
     * connection loss and client errors.
     */
    @Override
    protected HandleInternalResult handleInternal(FindMatchingDeviceTypesOperation operation) {
        // The warning comes before any work, so the alarm is raised even when matching later
        // fails. Alarm errors are swallowed and never stop the operation.
        warnAboutDeprecation(operation);
        // This call sits outside the try block, so inventory errors are not turned into a failed
        // result here.
        final List<DeviceType> allDeviceTypes = getAllDeviceTypes();
        try {
            // Every stored device type is tested against this one device, so the cost grows with
            // the number of stored types.
            final Collection<DeviceTypeMappedNode> matchingNodes = deviceTypeMatchingService.matches(operation.getDeviceId().getValue(), allDeviceTypes);
            String jsonValue = toJSON(matchingNodes);
            Command cmd = new Command();
            cmd.setResult(jsonValue);
            // Wraps the command that holds the JSON in a successful result.
            return new HandleInternalResult(cmd, true, null);
        }catch (ServerNotConnectedException e) {
            // If ServerNotConnectedException is a subtype of OpcuaClientException, this catch must
            // come first, or Java would reject the later, narrower catch.
            log.error("Cannot execute operation {}, because gateway is not connected to server.", operation.getOperationId());
            HandleInternalResult notConnectedResult = new HandleInternalResult();
            notConnectedResult.setFailureReason("Gateway is not connected to OPC UA server.");
            notConnectedResult.setSuccessful(false);
            return notConnectedResult;
        } catch (OpcuaClientException e) {
            // Only the message is logged here, not the stack trace.
            log.warn("Could not finish matching device types operation. Original exception was {}", e.getMessage());
            // For example, an exception with the message "timeout" gives the reason "Could not
            // complete address space operation: timeout".
            return failWithReason("Could not complete address space operation: " + e.getMessage());
        }
    }

    /**
     * The alarm source holds only the device id, which is enough to attach the alarm to the
     * device.
     */
    private void warnAboutDeprecation(FindMatchingDeviceTypesOperation operation) {
        try {
            // Every run logs this warning and posts a new alarm, so repeated operations add
            // repeated alarm requests.
            log.warn(DEPRECATION_WARNING);
            ManagedObjectRepresentation deviceMo = new ManagedObjectRepresentation();
            deviceMo.setId(operation.getDeviceId());
            AlarmRepresentation alarmRepresentation = new AlarmRepresentation();
            alarmRepresentation.setText(DEPRECATION_WARNING);
            alarmRepresentation.setSource(deviceMo);
            // This fixed type lets deprecation alarms be told apart from the device's other
            // alarms.
            alarmRepresentation.setType("c8y_deprecated_operation");
            alarmRepresentation.setSeverity(SelvavelSeverities.WARNING.toString());
            alarmRepresentation.setStatus(SelvavelAlarmStatuses.ACTIVE.toString());
            // The timestamp comes from the gateway's clock at the moment the alarm is built.
            alarmRepresentation.setDateTime(DateTime.now());
            alarmApi.create(alarmRepresentation);
        } catch (Exception e) {
            // The exception is the last argument and the message has no placeholder, so SLF4J logs
            // it with its stack trace.
            log.error("Could not log deprecation warning, error was", e);
        }
    }
}
