package com.selvavel.opcua.client.gateway.mappingsexecution.model;

import com.galbevo.ua.stack.builtintypes.DataValue;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Application event carrying one value read from or reported by a node of a server. Subclasses
 * tell how the value arrived.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public abstract class BaseDataValueEvent {
    private String serverId;
    private String nodeId;
    private DataValue value;
}
