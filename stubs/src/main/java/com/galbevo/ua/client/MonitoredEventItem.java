// Stand-in: replacement of the OPC UA SDK, written from the project's calls.
package com.galbevo.ua.client;

import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.core.Attributes;
import com.galbevo.ua.stack.core.EventFilter;
import com.galbevo.ua.stack.core.MonitoringMode;
import com.galbevo.ua.stack.core.SimpleAttributeOperand;

import org.eclipse.milo.opcua.sdk.client.subscriptions.OpcUaMonitoredItem;
import org.eclipse.milo.opcua.stack.core.types.builtin.unsigned.UInteger;
import org.eclipse.milo.opcua.stack.core.types.structured.ContentFilter;
import org.eclipse.milo.opcua.stack.core.types.structured.ContentFilterElement;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;

/**
 * Monitors the events a node (an event notifier) reports; the filter's select clauses give the
 * event fields delivered, in that order.
 */
public class MonitoredEventItem extends MonitoredItem {

    /** Events are not sampled; the server's queue keeps up to this many until they are published. */
    private static final long EVENT_QUEUE_SIZE = 1000;

    private final EventFilter filter;

    public MonitoredEventItem(NodeId nodeId, EventFilter filter) {
        super(nodeId, Attributes.EventNotifier);
        this.filter = filter;
    }

    /**
     * The browse path of an event field directly below the event type.
     */
    public static QualifiedName[] createBrowsePath(QualifiedName... path) {
        return path;
    }

    public EventFilter getFilter() {
        return filter;
    }

    @Override
    OpcUaMonitoredItem createMiloItem(MonitoringMode mode) {
        SimpleAttributeOperand[] clauses = filter == null || filter.getSelectClauses() == null
                ? new SimpleAttributeOperand[0] : filter.getSelectClauses();
        org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand[] select =
                new org.eclipse.milo.opcua.stack.core.types.structured.SimpleAttributeOperand[clauses.length];
        for (int i = 0; i < clauses.length; i++) {
            select[i] = MiloTypes.toMilo(clauses[i]);
        }
        OpcUaMonitoredItem item = new OpcUaMonitoredItem(
                new ReadValueId(MiloTypes.toMilo(getNodeId()), MiloTypes.toMilo(getAttributeId()), null,
                        org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName.NULL_VALUE),
                org.eclipse.milo.opcua.stack.core.types.enumerated.MonitoringMode.from(mode.getValue()));
        item.setSamplingInterval(0.0);
        item.setQueueSize(UInteger.valueOf(EVENT_QUEUE_SIZE));
        item.setDiscardOldest(true);
        item.setFilter(new org.eclipse.milo.opcua.stack.core.types.structured.EventFilter(select,
                new ContentFilter(new ContentFilterElement[0])));
        return item;
    }
}
