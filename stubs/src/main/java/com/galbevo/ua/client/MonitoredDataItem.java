// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.core.DataChangeFilter;
import com.galbevo.ua.stack.core.MonitoringMode;
import com.galbevo.ua.stack.utils.NumericRange;

import java.util.concurrent.TimeUnit;

import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.enumerated.DataChangeTrigger;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;

/**
 * Monitors an attribute (usually Value) of a node: sampling interval, queue, index range and an
 * optional data change filter (trigger and deadband).
 */
public class MonitoredDataItem extends MonitoredItem {

    private double samplingIntervalMillis = -1;
    private long queueSize = 1;
    private boolean discardOldest = true;
    private NumericRange indexRange;
    private DataChangeFilter dataChangeFilter;

    public MonitoredDataItem(NodeId nodeId, UnsignedInteger attributeId) {
        super(nodeId, attributeId);
    }

    /**
     * A negative interval means the publishing interval of the subscription.
     */
    public void setSamplingInterval(Long interval, TimeUnit unit) {
        this.samplingIntervalMillis = unit.toMicros(interval) / 1000.0;
    }

    public void setQueueSize(Long queueSize) {
        this.queueSize = queueSize;
    }

    public void setDiscardOldest(boolean discardOldest) {
        this.discardOldest = discardOldest;
    }

    public void setIndexRange(NumericRange indexRange) {
        this.indexRange = indexRange;
    }

    public void setDataChangeFilter(DataChangeFilter dataChangeFilter) {
        this.dataChangeFilter = dataChangeFilter;
    }

    @Override
    OpcUaMonitoredItem createMiloItem(MonitoringMode mode) {
        OpcUaMonitoredItem item = new OpcUaMonitoredItem(new ReadValueId(MiloTypes.toMilo(getNodeId()),
                MiloTypes.toMilo(getAttributeId()), indexRange == null ? null : indexRange.toString(), QualifiedName.NULL_VALUE),
                org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode.from(mode.getValue()));
        item.setSamplingInterval(samplingIntervalMillis);
        item.setQueueSize(UInteger.valueOf(queueSize));
        item.setDiscardOldest(discardOldest);
        if (dataChangeFilter != null) {
            item.setFilter(new org.eclipse.milo.opcua.stack.core.types.structured.DataChangeFilter(
                    DataChangeTrigger.from(dataChangeFilter.getTrigger() == null ? 1 : dataChangeFilter.getTrigger().getValue()),
                    MiloTypes.toMilo(dataChangeFilter.getDeadbandType() == null ? UnsignedInteger.ZERO : dataChangeFilter.getDeadbandType()),
                    dataChangeFilter.getDeadbandValue() == null ? 0.0 : dataChangeFilter.getDeadbandValue()));
        }
        return item;
    }
}
