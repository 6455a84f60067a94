/*
 * Holds the device id and OPC UA data-change event that each mapping task works on, with helpers
 * to filter, serialize and decorate that event. Both fields are set through setters before run.
 * The alarm and event tasks call isDataValueBad before reading the value, so their later helpers
 * meet neither a bad status nor a null payload.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.opcua.common.model.mapping.action.MappingAction;
import com.selvavel.rest.representation.AbstractExtensibleRepresentation;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.galbevo.ua.stack.builtintypes.DataValue;

import java.util.Collections;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

abstract class BaseTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(BaseTask.class);

    private GId deviceId;
    private BaseDataValueEvent event;

    /**
     * Builds a bare managed object carrying only the device id, used as a source reference.
     */
    ManagedObjectRepresentation getSource() {
        ManagedObjectRepresentation mo = new ManagedObjectRepresentation();
        mo.setId(deviceId);
        return mo;
    }

    /**
     * Serializes the whole DataValue, including status and timestamps, not just its payload.
     */
    String getValueAsJsonString() {
        DataValue dataValue = event.getValue();
        return OpcuaSerializer.getInstance().toJson(dataValue);
    }

    /**
     * Adds each static fragment name as an empty-map property; a null or empty list adds nothing.
     */
    void populateStaticFragments(MappingAction mappingAction, AbstractExtensibleRepresentation target) {
        if (!CollectionUtils.isEmpty(mappingAction.getStaticFragments())) {
            mappingAction.getStaticFragments().forEach(fragment -> target.set(Collections.emptyMap(), fragment));
        }
    }

    /**
     * Checks status before payload. A present, non-good status logs a warning and returns true.
     * Otherwise a null Variant or null payload logs at debug and returns true. With a bad status
     * and a null payload, only the warning is logged.
     */
    boolean isDataValueBad() {
        DataValue dataValue = event.getValue();
        if (!isGoodStatus(event)) {
            log.warn(
                    "Status code of data value is not good, skipped value: {}/{} -> {}",
                    event.getServerId(),
                    event.getNodeId(),
                    dataValue.getStatusCode()
            );
            return true;
        }

        if (isNullValueReceived(event)) {
            if (log.isDebugEnabled()) {
                log.debug(
                        "Null data value, skipped value: {}/{} -> {}",
                        event.getServerId(),
                        event.getNodeId(),
                        dataValue.getValue()
                );
            }
            return true;
        }
        return false;
    }

    /**
     * A missing status code counts as good.
     */
    private boolean isGoodStatus(BaseDataValueEvent dataValueEvent) {
        return Objects.isNull(dataValueEvent.getValue().getStatusCode()) ||
                dataValueEvent.getValue().getStatusCode().isGood();
    }

    /**
     * Covers both a null Variant and a Variant wrapping null.
     */
    private boolean isNullValueReceived(BaseDataValueEvent dataValueEvent) {
        return Objects.isNull(dataValueEvent.getValue().getValue()) ||
                Objects.isNull(dataValueEvent.getValue().getValue().getValue());
    }

    public GId getDeviceId() {
        return deviceId;
    }

    public BaseDataValueEvent getEvent() {
        return event;
    }

    public void setDeviceId(GId deviceId) {
        this.deviceId = deviceId;
    }

    public void setEvent(BaseDataValueEvent event) {
        this.event = event;
    }
}
