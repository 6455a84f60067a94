/*
 * Carries one event notification from a server node: the server, the node, the monitored item that
 * reported it, and the event's field values as an array of variants.
 */
package com.selvavel.opcua.client.gateway.subscription.model;

import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.builtintypes.Variant;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;

@Data
@AllArgsConstructor
@ToString
public class EventReceivedEvent {

    private String serverId;
    private String nodeId;
    private UnsignedInteger monitoredItemId;
    private Variant[] variants;
}
