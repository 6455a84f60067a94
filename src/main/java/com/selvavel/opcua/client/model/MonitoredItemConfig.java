package com.selvavel.opcua.client.model;

import lombok.Getter;

/**
 * What every monitored item configuration names: the node to monitor. Data and event items add
 * their own settings.
 */
@Getter
public abstract class MonitoredItemConfig {

    private final String nodeId;

    protected MonitoredItemConfig(String nodeId) {
        this.nodeId = nodeId;
    }
}
