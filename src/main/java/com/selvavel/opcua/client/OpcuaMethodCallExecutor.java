/*
 * Turns a method-call request into an OPC UA Call service request and maps the server's reply back
 * into a MethodResponse. `call` first builds a MethodDescription: it reads the node, checks that
 * it is a Method, browses inverse hierarchical references for its parent, browses forward
 * references for its argument children, and reads each child's Argument array. The request
 * arguments are then converted to Variants and sent, and the output values are attached to copies
 * of the output definitions. The browse helpers change the client's shared address-space settings
 * (reference type and direction) and set them back afterwards, so browses elsewhere on the same
 * client see the forward, unfiltered defaults.
 */
package com.selvavel.opcua.client;

import c8y.ua.data.MethodArgument;
import c8y.ua.data.MethodDescription;
import c8y.ua.data.MethodRequest;
import c8y.ua.data.MethodResponse;

import com.selvavel.opcua.client.exception.OpcuaClientException;
import com.selvavel.opcua.client.serialization.OpcuaSerializer;
import com.galbevo.ua.DataTypeConversionException;
import com.galbevo.ua.ServiceException;
import com.galbevo.ua.StatusException;
import com.galbevo.ua.client.AddressSpaceException;
import com.galbevo.ua.client.UaClient;
import com.galbevo.ua.nodes.UaNode;

import java.util.List;
import java.util.Objects;

import com.galbevo.ua.stack.builtintypes.DataValue;
import com.galbevo.ua.stack.builtintypes.ExpandedNodeId;
import com.galbevo.ua.stack.builtintypes.NodeId;
import com.galbevo.ua.stack.builtintypes.Variant;
import com.galbevo.ua.stack.core.Argument;
import com.galbevo.ua.stack.core.Attributes;
import com.galbevo.ua.stack.core.BrowseDirection;
import com.galbevo.ua.stack.core.CallMethodRequest;
import com.galbevo.ua.stack.core.CallMethodResult;
import com.galbevo.ua.stack.core.CallResponse;
import com.galbevo.ua.stack.core.Identifiers;
import com.galbevo.ua.stack.core.NodeClass;
import com.galbevo.ua.stack.core.ReadResponse;
import com.galbevo.ua.stack.core.ReadValueId;
import com.galbevo.ua.stack.core.ReferenceDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpcuaMethodCallExecutor extends NodeIdConvertible {

    private static final Logger log = LoggerFactory.getLogger(OpcuaMethodCallExecutor.class);

    @Autowired
    private OpcuaAddressSpaceReader addressSpaceReader;

    /**
     * Used only when a caller asks for the response to be parsed, to turn each output value into
     * JSON text.
     */
    private OpcuaSerializer serializer = OpcuaSerializer.getInstance();

    /**
     * Throws OpcuaClientException when the node is not a method, when the call status is not good,
     * or when the Call service fails. Argument conversion errors come out as
     * IllegalArgumentException.
     */
    MethodResponse call(final MethodRequest request, UaClient client) throws OpcuaClientException, ServiceException {
        log.info("Method call request received: " + request);
        final MethodDescription description = getMethodDescription(request.getNodeId(), client);
        if (description == null) {
            throw new OpcuaClientException("Node is not a method: " + request.getNodeId());
        }
        log.info("Method description: " + description);

        // Each conversion runs inside a stream lambda, so conversion failures must be unchecked
        // exceptions.
        Variant[] inputArguments = request.getArguments().stream()
                .map(argument -> argumentToVariant(argument, client))
                .toArray(Variant[]::new);
        // The object id is the method's parent and the method id is the node itself. Both are
        // parsed again from the strings stored in the description.
        final CallMethodRequest callRequest = new CallMethodRequest(
                toNodeId(client, description.getParentNodeId()),
                toNodeId(client, description.getNodeId()),
                inputArguments
        );

        try {
            MethodResponse methodResponse = new MethodResponse();
            final MethodArgument[] outputArgumentsDefinitions = description.getOutputArguments();

            log.info("Calling method...");
            final CallResponse cr = client.call(new CallMethodRequest[]{callRequest});
            log.info("Call method response received. Status: " + cr.getResponseHeader().getServiceResult());
            // Only one request is sent, so the first result belongs to it.
            CallMethodResult result = cr.getResults()[0];
            methodResponse.setStatusCode(result.getStatusCode());

            // A bad or uncertain status stops processing. The thrown message holds the response,
            // which so far carries only the status code.
            if (methodResponse.getStatusCode().isNotGood()) {
                throw new OpcuaClientException("Call method error: " + methodResponse.toString());
            }
            else {
                log.info("Adding output arguments to response");
                Variant [] outputArguments = result.getOutputArguments();
                // Results are added in the order of the definitions, pairing each definition with
                // the output value at the same index. When no output-argument child was found, the
                // response carries only the status code.
                if (outputArgumentsDefinitions != null) {
                    for (int i=0; i < outputArgumentsDefinitions.length; i++) {
                        methodResponse.addResult(parseCallResult(outputArgumentsDefinitions[i], outputArguments[i], request.isParseResponse()));
                    }
                }
            }

            log.info("Call response: " + methodResponse);
            return methodResponse;

        } catch (ServiceException e) {
            log.warn("Method call error: " + e.getMessage());
            throw new OpcuaClientException(e.getMessage(), e);
        }
    }

    /**
     * Returns null, not an exception, for an existing node whose class is not Method. A node that
     * cannot be found, or a failed browse, raises OpcuaClientException.
     */
    MethodDescription getMethodDescription(final String nodeIdString, UaClient client) throws OpcuaClientException, ServiceException {
        final NodeId nodeId = toNodeId(client, nodeIdString);
        UaNode node;
        List<ReferenceDescription> children;
        UaNode parentNode;
        try {
            node = addressSpaceReader.getAddressSpaceNode(nodeId, client);
            // The parent is looked up before the node-class check, so a non-method node is still
            // browsed for its parent.
            parentNode = getParentNode(nodeId, client);
        } catch (AddressSpaceException | StatusException e) {
            throw new OpcuaClientException("Couldn't get node from address space: " + nodeId,  e);
        }

        if (node == null) {
            throw new OpcuaClientException("Couldn't get node from address space: " + nodeId);
        }

        if (!NodeClass.Method.equals(node.getNodeClass())) {
            return null;
        }

        children = getMethodChildNodes(nodeId, client);

        MethodDescription md = new MethodDescription();
        md.setName(node.getDisplayName().getText());
        // The node id is kept exactly as the caller gave it. The parent id comes from
        // NodeId.toString, and `call` later parses both back with toNodeId.
        md.setNodeId(nodeIdString);
        md.setDescription(node.getDescription() == null ? null : node.getDescription().getText());
        md.setParentName(parentNode.getDisplayName().getText());
        md.setParentNodeId(parentNode.getNodeId().toString());

        // Each child is classified by a case-insensitive "input" match on its display name. For
        // example, "InputArguments" sets the input arguments, while "OutputArguments", or any
        // other child name, is read as output arguments.
        for (ReferenceDescription rd : children) {
            ExpandedNodeId childExtId = rd.getNodeId();
            // Only the id type, namespace index and identifier value are copied from the expanded
            // id into a local NodeId.
            NodeId childId = NodeId.get(childExtId.getIdType(), childExtId.getNamespaceIndex(), childExtId.getValue());

            UaNode childNode;
            try {
                childNode = addressSpaceReader.getAddressSpaceNode(childId, client);
            } catch (AddressSpaceException e) {
                throw new OpcuaClientException("Couldn't get node from address space: " + nodeId, e);
            }

            if (childNode == null) {
                throw new OpcuaClientException("Couldn't get node from address space: " + nodeId);
            }

            try {
                if (childNode.getDisplayName().getText().toLowerCase().contains("input")) {
                    md.setInputArguments(getArguments(childId, client));
                } else {
                    md.setOutputArguments(getArguments(childId, client));
                }
            } catch (AddressSpaceException e) {
                throw new OpcuaClientException("Couldn't get node from address space: " + nodeId, e);
            }
        }
        return md;
    }

    /**
     * Browses forward hierarchical references from the method node, which is where its argument
     * property nodes hang. The address-space settings are restored after a successful browse.
     */
    private List<ReferenceDescription> getMethodChildNodes(NodeId nodeId, UaClient client) throws OpcuaClientException {
        List<ReferenceDescription> children;
        client.getAddressSpace().setReferenceTypeId(Identifiers.HierarchicalReferences);
        client.getAddressSpace().setBrowseDirection(BrowseDirection.Forward);
        try {
            children = addressSpaceReader.browseAddressSpace(nodeId, client);
        } catch (ServiceException | StatusException e) {
            throw new OpcuaClientException("Couldn't browse node: " + nodeId,  e);
        }
        client.getAddressSpace().setReferenceTypeId(null);
        client.getAddressSpace().setBrowseDirection(BrowseDirection.Forward);

        if (children == null) {
            throw new OpcuaClientException("Couldn't browse node: " + nodeId);
        }

        return children;
    }

    /**
     * An inverse hierarchical browse lists the nodes that reference this one. The first entry is
     * taken as the parent, and an empty list makes get(0) throw IndexOutOfBoundsException.
     */
    private UaNode getParentNode(final NodeId nodeId, UaClient client) throws OpcuaClientException, ServiceException, StatusException, AddressSpaceException {
        client.getAddressSpace().setReferenceTypeId(Identifiers.HierarchicalReferences);
        client.getAddressSpace().setBrowseDirection(BrowseDirection.Inverse);
        List<ReferenceDescription> parents;
        try {
            parents = addressSpaceReader.browseAddressSpace(nodeId, client);
        } finally {
            // The finally block puts the defaults back even when the browse throws, so later
            // browses on this client are not left inverse-filtered.
            client.getAddressSpace().setBrowseDirection(BrowseDirection.Forward);
            client.getAddressSpace().setReferenceTypeId(null);
        }

        if (parents == null) {
            throw new OpcuaClientException("Couldn't browse node: " + nodeId);
        }

        ExpandedNodeId parentExtId = parents.get(0).getNodeId();
        NodeId parentNodeId = NodeId.get(parentExtId.getIdType(), parentExtId.getNamespaceIndex(), parentExtId.getValue());
        UaNode parentNode = addressSpaceReader.getAddressSpaceNode(parentNodeId, client);

        if (parentNode == null) {
            throw new OpcuaClientException("Couldn't get node from address space: " + nodeId);
        }

        return parentNode;
    }

    private MethodArgument parseCallResult(MethodArgument definition, Variant value, boolean parseResponse) {
        // The value is set on a copy of the definition, so the shared definition keeps no value.
        // Callers that do not want the response parsed (the FileType calls) get the raw value.
        MethodArgument argWithValue = new MethodArgument(definition);
        if (parseResponse) {
            argWithValue.setValue(serializer.toJson(value.getValue()));
        } else {
            argWithValue.setRawValue(value.getValue());
        }
        return argWithValue;
    }

    /**
     * Reads the Value attribute of an argument property node. That value is expected to be an
     * array whose elements are Argument structures, and the result keeps the server's order.
     */
    private MethodArgument[] getArguments(NodeId nodeId, UaClient client) throws ServiceException, OpcuaClientException, AddressSpaceException {
        ReadValueId rv = new ReadValueId(nodeId, Attributes.Value, null, null);
        ReadResponse response = client.read(null, null, new ReadValueId[]{rv});

        DataValue dv = response.getResults()[0];
        // A value that is not an Object[] fails here with ClassCastException; the elements are
        // cast to Argument below.
        Object [] arguments = (Object[]) dv.getValue().getValue();

        MethodArgument [] results = new MethodArgument[arguments.length];

        for (int i=0; i < arguments.length; i++) {
            results[i] = transformArgument((Argument) arguments[i], client);
        }

        return results;
    }

    /**
     * Builds a definition without a value. Data type name and id come from the data type node
     * rather than the raw Argument, so the id string can later be passed to toNodeId for
     * conversion.
     */
    private MethodArgument transformArgument(Argument arg, UaClient client) throws OpcuaClientException, AddressSpaceException, ServiceException {
        MethodArgument ad = new MethodArgument();

        // Only the number of dimensions is kept. For example, ArrayDimensions [3, 4] gives 2, and
        // null leaves the field at its default.
        if (arg.getArrayDimensions() != null) {
            ad.setArrayDimension(arg.getArrayDimensions().length);
        }

        UaNode dataTypeNode = addressSpaceReader.getAddressSpaceNode(arg.getDataType(), client);
        if (dataTypeNode == null) {
            throw new OpcuaClientException("Couldn't get node from address space: " + arg.getDataType());
        }
        ad.setDataType(dataTypeNode.getDisplayName().getText());
        ad.setDataTypeId(dataTypeNode.getNodeId().toString());
        ad.setDescription(arg.getDescription().getText());
        ad.setName(arg.getName());

        return ad;
    }

    private Variant argumentToVariant(MethodArgument argument, UaClient client) {
        // A raw value (e.g. an Integer, Long or String given by the FileType calls) is converted to
        // the argument's data type; otherwise the text value is parsed.
        if (Objects.nonNull(argument.getRawValue())) {
            try {
                return client.getAddressSpace().getDataTypeConverter().convert(new Variant(argument.getRawValue()),
                        toNodeId(client, argument.getDataTypeId()));
            } catch (DataTypeConversionException e) {
                // Wrapped as unchecked so this method can be used in the stream mapping in `call`.
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }
        // Text values are parsed according to the data type id from the argument definition.
        return client.getAddressSpace().getDataTypeConverter().parseVariant(argument.getValue(),
                toNodeId(client, argument.getDataTypeId()));
    }
}
