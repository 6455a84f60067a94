/*
 * Carries one changed data value from a server node, adding the id of the monitored item that
 * reported it to the server, node and value kept by the base event; toString includes those base
 * fields.
 */
package com.selvavel.opcua.client.gateway.subscription.model;

import com.selvavel.opcua.client.gateway.mappingsexecution.model.BaseDataValueEvent;
import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import lombok.Data;
import lombok.ToString;

@Data
@ToString(callSuper = true)
public class DataChangedEvent extends BaseDataValueEvent {

    private UnsignedInteger monitoredItemId;

    public DataChangedEvent(String serverId, String nodeId, UnsignedInteger monitoredItemId, DataValue value) {
        super(serverId, nodeId, value);
        this.monitoredItemId = monitoredItemId;
    }
}
