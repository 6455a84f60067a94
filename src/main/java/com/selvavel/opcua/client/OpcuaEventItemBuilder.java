package com.selvavel.opcua.client;

import com.selvavel.opcua.client.model.MonitoredEventItemConfig;
import com.galbevo.ua.client.MonitoredEventItem;
import com.galbevo.ua.client.UaClient;

import java.util.List;

import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.QualifiedName;
import com.galbevo.ua.stack.builtintypes.UnsignedInteger;
import com.galbevo.ua.stack.core.Attributes;
import com.galbevo.ua.stack.core.EventFilter;
import com.galbevo.ua.stack.core.SimpleAttributeOperand;
import org.springframework.stereotype.Component;

/**
 * Builder for a MonitoredEventItem
 */


@Component
class OpcuaEventItemBuilder extends NodeIdConvertible {

    MonitoredEventItem build(MonitoredEventItemConfig config, UaClient client) {

        // Create a select clause for the node id and attributes.
        List<String> fields = config.getEventAttributes();
        // Each attribute name is parsed as a qualified name, and the order of the configured
        // attributes is kept.
        QualifiedName[] eventFields = new QualifiedName[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            eventFields[i] = QualifiedName.parseQualifiedName(fields.get(i));
        }

        // The event type node is the type definition for every select clause, so each attribute
        // name is resolved against this type.
        final NodeId eventTypeNodeId = toNodeId(client, config.getEventTypeId());
        final UnsignedInteger eventAttributeId = Attributes.Value;
        // Select clauses keep the configured attribute order with one extra slot for NodeId. For
        // example, 3 attributes give 4 clauses, with NodeId at index 3, so event field values
        // arrive in that order.
        SimpleAttributeOperand[] selectClauses = new SimpleAttributeOperand[eventFields.length + 1];

        for (int i = 0; i < eventFields.length; i++) {
            final QualifiedName[] browsePath = MonitoredEventItem.createBrowsePath(eventFields[i]);
            selectClauses[i] = new SimpleAttributeOperand(eventTypeNodeId, browsePath, eventAttributeId, null);
        }

        // With most Basic Event attributes, you can specify the attribute with the filterQualityName (e.g. "EventType")
        // However some basic attributes are not supported by createBrowsePath such as NodeId so these require a constant
        // The NodeId clause is placed last, after all the event field clauses
        selectClauses[eventFields.length] = new SimpleAttributeOperand(eventTypeNodeId, null, Attributes.NodeId, null);

        //Create a filter for the specific fields that we need.
        //These are the properties that we are selecting for them.
        EventFilter filter = new EventFilter();
        filter.setSelectClauses(selectClauses);

        // The item monitors the configured source node, which is separate from the event type used
        // in the filter.
        NodeId nodeId = toNodeId(client, config.getNodeId());
        return new MonitoredEventItem(nodeId, filter);
    }
}
