/*
 * Pairs a node with its parent node, readable and writable through getters and setters that Lombok
 * generates.
 */
package com.selvavel.opcua.client.model;

import c8y.ua.Node;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

import java.beans.ConstructorProperties;

@Getter
@Setter
@RequiredArgsConstructor
public class ScanData {
    private Node node;
    private Node parentNode;

    /**
     * Lets bean-aware tools map the properties "node" and "parentNode", in that order, onto this
     * constructor's arguments.
     */
    @ConstructorProperties({"node", "parentNode"})
    public ScanData(Node node, Node parentNode) {
        this.node = node;
        this.parentNode = parentNode;
    }
}
