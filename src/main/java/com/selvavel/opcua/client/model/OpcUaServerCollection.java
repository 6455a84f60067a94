package com.selvavel.opcua.client.model;

import java.util.LinkedList;

/**
 * The type Opc ua server collection.
 */
public class OpcUaServerCollection extends LinkedList<OpcUaServer> {
}
