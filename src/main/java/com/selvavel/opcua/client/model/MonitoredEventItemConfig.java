/*
 * Builder-made settings for an event monitored item: the node id passed to the base class, the
 * event type id, and the attribute names to report.
 */
package com.selvavel.opcua.client.model;

import java.util.List;

import lombok.Builder;
import lombok.Getter;

@Getter
public class MonitoredEventItemConfig extends MonitoredItemConfig {

    // Configurable Items
    private String eventTypeId;
    private List<String> eventAttributes;

    @Builder
    public MonitoredEventItemConfig(
        String nodeId,
        String eventTypeId,
        List<String> eventAttributes
    ) {
        super(nodeId);
        this.eventTypeId = eventTypeId;
        this.eventAttributes = eventAttributes;
    }

}
