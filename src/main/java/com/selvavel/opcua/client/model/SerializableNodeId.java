package com.selvavel.opcua.client.model;

import com.galbevo.ua.stack.builtintypes.NodeId;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A NodeId kept in its text form, so that it can be stored with a scanned node. toString gives
 * that form (e.g. "ns=2;s=Temperature").
 */
@Getter
@NoArgsConstructor
@EqualsAndHashCode
public class SerializableNodeId implements Serializable {

    private static final long serialVersionUID = 1L;

    private String nodeId;

    public SerializableNodeId(NodeId nodeId) {
        this.nodeId = nodeId == null ? null : nodeId.toString();
    }

    @Override
    public String toString() {
        return nodeId;
    }
}
