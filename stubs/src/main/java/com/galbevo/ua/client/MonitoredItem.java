// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.MonitoredItemBase;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.core.MonitoringMode;

import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem;

/**
 * A monitored item of a subscription. It is created on the server when it is added to a
 * subscription that exists there (or when that subscription is created).
 */
public abstract class MonitoredItem extends MonitoredItemBase {

    private OpcUaMonitoredItem miloItem;

    protected MonitoredItem(NodeId nodeId, UnsignedInteger attributeId) {
        super(nodeId, attributeId);
    }

    /**
     * Milo's item for this one, made once (its settings are taken at that moment).
     */
    synchronized OpcUaMonitoredItem miloItem(MonitoringMode mode) {
        if (miloItem == null) {
            miloItem = createMiloItem(mode == null ? MonitoringMode.Reporting : mode);
            miloItem.setUserObject(this);
        }
        return miloItem;
    }

    synchronized OpcUaMonitoredItem getMiloItem() {
        return miloItem;
    }

    synchronized void resetMiloItem() {
        miloItem = null;
    }

    abstract OpcUaMonitoredItem createMiloItem(MonitoringMode mode);

    /**
     * Takes over the client handle Milo gave the item when it was added to a subscription.
     */
    void updateClientHandle() {
        miloItem.getClientHandle().ifPresent(h -> setClientHandle(UnsignedInteger.valueOf(h.longValue())));
    }

}
