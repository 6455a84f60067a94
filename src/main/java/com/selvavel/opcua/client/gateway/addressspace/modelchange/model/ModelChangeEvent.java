package com.selvavel.opcua.client.gateway.addressspace.modelchange.model;

import com.galbevo.ua.stack.builtintypes.Variant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * General event class to track changes in the address space made by the OPC UA server.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ModelChangeEvent {

    /**
     * The ID of the server that sends the event.
     */
    private String serverId;

    /**
     * The event fields: the event type first, followed by the change structures.
     */
    private Variant[] variants;
}
