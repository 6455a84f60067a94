package com.selvavel.opcua.client;

import com.selvavel.opcua.client.model.MonitoredDataItemConfig;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.client.MonitoredDataItem;
import com.galbevo.ua.client.UaClient;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.core.Attributes;
import com.galbevo.ua.stack.core.DataChangeFilter;
import com.galbevo.ua.stack.core.DataChangeTrigger;
import org.springframework.stereotype.Component;

/**
 * Converter for monitored data items.
 */
@Component
class OpcuaDataItemBuilder extends NodeIdConvertible {

    /**
     * Converts monitored data item into the {@link MonitoredDataItem}.
     * {@link MonitoredDataItem#setDiscardOldest} is always set to {@code true}.
     *
     * @param itemConfig the properties of the item.
     *
     * @throws ServiceException if creating {@link MonitoredDataItem} failed.
     * @throws StatusException if creating {@link MonitoredDataItem} failed.
     */
    MonitoredDataItem build(MonitoredDataItemConfig itemConfig, UaClient client) throws ServiceException, StatusException {
        NodeId nodeId = toNodeId(client, itemConfig.getNodeId());
        MonitoredDataItem dataItem = new MonitoredDataItem(nodeId, Attributes.Value);
        if (!Objects.isNull(itemConfig.getSamplingIntervalMils())) {
            dataItem.setSamplingInterval(itemConfig.getSamplingIntervalMils(), TimeUnit.MILLISECONDS);
        }
        dataItem.setDiscardOldest(true);
        dataItem.setIndexRange(itemConfig.getRanges());
        if (!Objects.isNull(itemConfig.getQueueSize())) {
            dataItem.setQueueSize(itemConfig.getQueueSize());
        }
        if (!Objects.isNull(itemConfig.getDeadbandType()) && !Objects.isNull(itemConfig.getDeadbandValue())) {
            final DataChangeFilter dataChangeFilter = new DataChangeFilter(DataChangeTrigger.StatusValue,
                    UnsignedInteger.valueOf(itemConfig.getDeadbandType().getValue()), itemConfig.getDeadbandValue());
            dataItem.setDataChangeFilter(dataChangeFilter);
        }
        return dataItem;
    }
}
