package com.selvavel.opcua.client.model;

import c8y.ua.Node;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import java.beans.ConstructorProperties;

/**
 * No fields are final, so Lombok's required-args constructor here takes no arguments.
 */
@Getter
@Setter
@RequiredArgsConstructor
public class ScanData {
    private String nodeId;
    private Node parentNode;

    @ConstructorProperties({"nodeId", "parentNode"})
    public ScanData(String nodeId, Node parentNode) {
        this.nodeId = nodeId;
        this.parentNode = parentNode;
    }
}
