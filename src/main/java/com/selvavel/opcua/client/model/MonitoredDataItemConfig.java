/*
 * Settings for a data-change monitored item, set once through a builder and read through getters:
 * sampling interval, index range, deadband filter, queue size, discard policy and change trigger,
 * plus the node id passed to the base class.
 */
package com.selvavel.opcua.client.model;

import lombok.Builder;
import lombok.Getter;

import com.galbevo.ua.stack.core.DataChangeTrigger;
import com.galbevo.ua.stack.core.DeadbandType;
import com.galbevo.ua.stack.utils.NumericRange;

@Getter
public class MonitoredDataItemConfig extends MonitoredItemConfig {

    // Configurable Items
    private Long samplingIntervalMils;
    private NumericRange ranges;
    private DeadbandType deadbandType;
    private Double deadbandValue;
    private Long queueSize;
    private DataChangeTrigger dataChangeTrigger;
    private boolean discardOldest;

    /**
     * Lombok builds the builder from this constructor, so nodeId is set alongside the other
     * fields; unset boxed fields stay null and discardOldest defaults to false.
     */
    @Builder
    public MonitoredDataItemConfig(
        String nodeId,
        Long samplingIntervalMils,
        NumericRange ranges,
        DeadbandType deadbandType,
        Double deadbandValue,
        Long queueSize,
        DataChangeTrigger dataChangeTrigger,
        boolean discardOldest) {
        super(nodeId);
        this.samplingIntervalMils = samplingIntervalMils;
        this.ranges = ranges;
        this.deadbandType = deadbandType;
        this.deadbandValue = deadbandValue;
        this.queueSize = queueSize;
        this.dataChangeTrigger = dataChangeTrigger;
        this.discardOldest = discardOldest;
    }

}
