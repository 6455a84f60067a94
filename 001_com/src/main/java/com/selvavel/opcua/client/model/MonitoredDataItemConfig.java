/*
 * Holds the settings for monitoring one node's data value: sampling interval, numeric index range,
 * deadband type and value, and queue size, with the node id handed to MonitoredItemConfig.
 * Instances come from the constructor or from the nested builder, which collects values in its own
 * mutable fields until build() passes them to the constructor in the same order. Nothing here
 * validates or defaults any value, so every setting, node id included, may be null or negative.
 */
package com.selvavel.opcua.client.model;

import org.opcfoundation.ua.core.DeadbandType;
import org.opcfoundation.ua.utils.NumericRange;

public class MonitoredDataItemConfig extends MonitoredItemConfig {

    private Long samplingIntervalMils;

    private NumericRange ranges;

    private DeadbandType deadbandType;

    private Double deadbandValue;

    private Long queueSize;

    /**
     * Passes nodeId to the superclass and stores the other arguments unchanged; nulls are accepted
     * for all of them.
     */
    public MonitoredDataItemConfig(
    		String nodeId, 
    		Long samplingIntervalMils, 
    		NumericRange ranges, 
    		DeadbandType deadbandType,
    		Double deadbandValue, 
    		Long queueSize 
    ) {
    	
        super(nodeId);
        this.samplingIntervalMils = samplingIntervalMils;
        this.ranges = ranges;
        this.deadbandType = deadbandType;
        this.deadbandValue = deadbandValue;
        this.queueSize = queueSize;
    }
    
    /**
     * Builder constructor is package-private, so code outside this package gets a builder only
     * through this method.
     */
    public static MonitoredDataItemConfigBuilder builder() {
        return new MonitoredDataItemConfigBuilder();
    }

    public Long getSamplingIntervalMils() {
        return this.samplingIntervalMils;
    }

    public NumericRange getRanges() {
        return this.ranges;
    }

    public DeadbandType getDeadbandType() {
        return this.deadbandType;
    }

    public Double getDeadbandValue() {
        return this.deadbandValue;
    }
    
    public Long getQueueSize() {
        return this.queueSize;
    }

    /**
     * Mutable and not thread-safe; each setter overwrites its field and returns the same builder
     * so calls can be chained.
     */
    public static class MonitoredDataItemConfigBuilder {
    	
        private String nodeId;
        
        private Long samplingIntervalMils;
       
        private NumericRange ranges;
       
        private DeadbandType deadbandType;
        
        private Double deadbandValue;
        
        private Long queueSize;

        MonitoredDataItemConfigBuilder() {}

        public MonitoredDataItemConfigBuilder nodeId(String nodeId) {
            this.nodeId = nodeId;
            return this;
        }

        public MonitoredDataItemConfigBuilder samplingIntervalMils(Long samplingIntervalMils) {
            this.samplingIntervalMils = samplingIntervalMils;
            return this;
        }

        public MonitoredDataItemConfigBuilder ranges(NumericRange ranges) {
            this.ranges = ranges;
            return this;
        }

        public MonitoredDataItemConfigBuilder deadbandType(DeadbandType deadbandType) {
            this.deadbandType = deadbandType;
            return this;
        }

        public MonitoredDataItemConfigBuilder deadbandValue(Double deadbandValue) {
            this.deadbandValue = deadbandValue;
            return this;
        }

        public MonitoredDataItemConfigBuilder queueSize(Long queueSize) {
            this.queueSize = queueSize;
            return this;
        }

        /**
         * Creates a new config on every call from the fields set so far, leaving unset ones null;
         * the builder can be reused, and a later build reflects any setter calls made since.
         */
        public MonitoredDataItemConfig build() {
            return new MonitoredDataItemConfig(this.nodeId, this.samplingIntervalMils, this.ranges, this.deadbandType, this.deadbandValue, this.queueSize);
       }

        /**
         * Describes the builder's current field values, not a built config.
         */
        public String toString() {
            return "MonitoredDataItemConfig.MonitoredDataItemConfigBuilder(nodeId=" + this.nodeId + ", samplingIntervalMils=" + this.samplingIntervalMils + ", ranges=" + this.ranges + ", deadbandType=" + this.deadbandType + ", deadbandValue=" + this.deadbandValue + ", queueSize=" + this.queueSize + ")";
        }
    }
}
