/*
 * Shared base for tasks that turn one OPC UA data value event into platform data for one device.
 * Callers set the device id and event first. Subclasses then call isDataValueBad to drop unusable
 * values, and use the timestamp, source and serialization helpers to build what they send.
 * Template placeholders are filled from the same event and device id.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.selvavel.rest.representation.inventory.ManagedObjectRepresentation;
import com.galbevo.ua.stack.builtintypes.DataValue;

import java.util.Objects;
import java.util.regex.Matcher;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(BaseTask.class);
    private GId deviceId;
    private BaseDataValueEvent event;

    /**
     * Builds a managed object holding only the device id, enough to reference the device as a
     * source.
     */
    ManagedObjectRepresentation getSource() {
        ManagedObjectRepresentation mo = new ManagedObjectRepresentation();
        mo.setId(deviceId);
        return mo;
    }

    /**
     * Serializes the whole DataValue object rather than only its wrapped variant.
     */
    String getValueAsJsonString() {
        DataValue dataValue = event.getValue();
        return OpcuaSerializer.getInstance().toJson(dataValue);
    }

    /**
     * Returns true, after logging, when the status is not good or the value is null; a missing
     * status code counts as good, so only an explicit non-good code rejects the value.
     */
    boolean isDataValueBad() {
        DataValue dataValue = event.getValue();
        if (!isGoodStatus(event)) {
            log.warn("Status code of data value is not good, skipped value: {}/{} -> {}", event.getServerId(), event.getNodeId(), dataValue.getStatusCode());
            return true;
        }
        if (isNullValueReceived(event)) {
            if (log.isDebugEnabled()) {
                log.debug("Null data value, skipped value: {}/{} -> {}", event.getServerId(), event.getNodeId(),
                        dataValue.getValue());
            }
            return true;
        }
        return false;
    }

    private boolean isGoodStatus(BaseDataValueEvent dataValueEvent) {
        return Objects.isNull(dataValueEvent.getValue().getStatusCode()) || dataValueEvent.getValue().getStatusCode().isGood();
    }

    /**
     * The value counts as null when either the variant itself or the value it wraps is missing.
     */
    private boolean isNullValueReceived(BaseDataValueEvent dataValueEvent) {
        return Objects.isNull(dataValueEvent.getValue().getValue())
                || Objects.isNull(dataValueEvent.getValue().getValue().getValue());
    }

    /**
     * Prefers the source timestamp, then the server timestamp, then the current time; for example,
     * a value with only a server timestamp is dated by the server.
     */
    protected DateTime getDateTimeWithFallBack(BaseDataValueEvent event) {
        if (Objects.nonNull(event.getValue().getSourceTimestamp())) {
            return new DateTime(event.getValue().getSourceTimestamp().getTimeInMillis());
        } else if (Objects.nonNull(event.getValue().getServerTimestamp())) {
            return new DateTime(event.getValue().getServerTimestamp().getTimeInMillis());
        } else {
            return DateTime.now();
        }
    }

    /**
     * Placeholders are replaced in this order, so text from an earlier substitution such as the
     * value's JSON is also searched for later placeholders. The timestamp is the gateway's time
     * when the text is built, not the data value's timestamp.
     */
    protected String resolveTemplatePlaceholders(String template) {
        return template
                .replaceAll("\\$\\{value}", Matcher.quoteReplacement(getValueAsJsonString()))
                .replaceAll("\\$\\{serverId}", Matcher.quoteReplacement(getEvent().getServerId()))
                .replaceAll("\\$\\{nodeId}", Matcher.quoteReplacement(getEvent().getNodeId()))
                .replaceAll("\\$\\{deviceId}", Matcher.quoteReplacement(getDeviceId().getValue()))
                .replaceAll("\\$\\{receivedTimestampInMs}", String.valueOf(DateTime.now().getMillis()));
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

    /**
     * Must be set before any helper here runs, as each reads the event without a null check.
     */
    public void setEvent(BaseDataValueEvent event) {
        this.event = event;
    }

}
