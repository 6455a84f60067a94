/*
 * Package-private base for batch tasks. Lombok accessors hold the target device id, a type, the
 * batch event and the map from node id to mapping actions, which subclasses read in run.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.tasks;

import com.selvavel.model.idtype.GId;
import com.selvavel.opcua.client.gateway.mappingsexecution.model.BatchValueEvent;
import com.selvavel.opcua.common.model.mapping.action.MappingAction;
import com.galbevo.ua.stack.builtintypes.DataValue;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Getter
@Setter
abstract class BaseBatchTask implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(BaseBatchTask.class);

    private GId deviceId;
    private String type;
    private BatchValueEvent event;
    Map<String, Collection<MappingAction>> batchActions;

    /**
     * Returns true when the data value has no Variant or the Variant holds null. The dataValue
     * argument itself must be non-null.
     */
    protected boolean isNullValueReceived(DataValue dataValue) {
        return Objects.isNull(dataValue.getValue())
                || Objects.isNull(dataValue.getValue().getValue());
    }
}
