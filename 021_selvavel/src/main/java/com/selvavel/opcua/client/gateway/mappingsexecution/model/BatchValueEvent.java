/*
 * Serializable carrier for one batch of data values keyed by string and tagged with server, device
 * type and root node; Lombok supplies accessors, constructors and equality.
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
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode
@ToString(exclude = "values")
public class BatchValueEvent implements Serializable {

    private String serverId;
    private String deviceTypeId;
    private String rootNodeId;
    private Map<String, DataValue> values;
}
