package com.selvavel.opcua.client.gateway.mappingsexecution.model;

import com.galbevo.ua.stack.builtintypes.DataValue;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Holds a value whose status code is not good, so that it raises a data-value alarm instead of
 * being mapped.
 */
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class ValueAbnormalStatusCodeEvent extends BaseDataValueEvent {

    public ValueAbnormalStatusCodeEvent(String serverId, String nodeId, DataValue value) {
        super(serverId, nodeId, value);
    }
}
