/*
 * Serializable carrier for a batch of data values that share one server, device type and root
 * node, keyed by string; its toString leaves out the values map.
 */
package com.selvavel.opcua.client.gateway.mappingsexecution.model;

import com.galbevo.ua.stack.builtintypes.DataValue;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
@ToString(exclude = {"values"})
public class BatchValueEvent implements Serializable {
    private String serverId;
    private String deviceTypeId;
    private String rootNodeId;
    private Map<String, DataValue> values;
}
